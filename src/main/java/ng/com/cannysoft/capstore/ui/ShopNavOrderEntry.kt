/*
 * Shows one order by the cap id read from the entry's id argument. It can reset to the dashboard,
 * open the camera for that cap, or push the customer's detail route.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun ShopNavOrderEntry(nav: NavHostController, entry: NavBackStackEntry) {
    // A missing argument yields an empty string, so the screen always receives a non-null id.
    val id = entry.arguments?.getString("id") ?: ""
    OrderScreen(
        capId = id,
        onDashboard = {
            nav.navigate("dashboard") {
                // The pop and the single-top flag together leave one dashboard above the start
                // destination, not a growing stack.
                popUpTo(nav.graph.startDestinationId) { inclusive = false; saveState = false }
                launchSingleTop = true; restoreState = false
            }
        },
        onCamera = { capId -> nav.navigate("camera/$capId") },
        onCustomerClick = { custId -> nav.navigate("customer/$custId") },
    )
}
