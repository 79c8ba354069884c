/*
 * Shows the shop list with the open option turned off and no shop callback, so back and order
 * selection are its only navigation. Back returns to the dashboard after clearing the stack above
 * the start destination, and an order id is pushed as its order route.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ShopNavShopListOnlyEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ShopListScreen(
            showOpen = false,
            onBack = {
                navController.navigate("dashboard") {
                    popUpTo(navController.graph.startDestinationId) {
                        inclusive = false
                        saveState = false
                    }
                    // Single-top stops a second dashboard copy from being stacked when one is
                    // already on top.
                    launchSingleTop = true
                    restoreState = false
                }
            },
            onOrder = { orderId ->
                navController.navigate("order/$orderId")
            },
        )
    }
}
