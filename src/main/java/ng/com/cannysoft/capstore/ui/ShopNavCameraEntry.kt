/*
 * Shows the camera for a cap and returns by popping itself off the back stack.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun ShopNavCameraEntry(nav: NavHostController, entry: NavBackStackEntry) {
    // This route's argument is named capId, not id.
    val capId = entry.arguments?.getString("capId") ?: ""
    CameraScreen(capId = capId, onBack = { nav.popBackStack() })
}
