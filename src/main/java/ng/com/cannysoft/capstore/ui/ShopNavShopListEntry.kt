/*
 * Shows the shop list as navigation destination content with the open option turned on, and turns
 * its callbacks into route navigations on the held controller. Back resets to the dashboard, while
 * choosing an order or a shop pushes a route built from the chosen id or code, for example shop
 * code AB giving "shop/AB".
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ShopNavShopListEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ShopListScreen(
            showOpen = true,
            onBack = {
                navController.navigate("dashboard") {
                    // Pops every entry above the graph's start destination and drops their saved
                    // state, so this screen is not left under the dashboard.
                    popUpTo(navController.graph.startDestinationId) {
                        inclusive = false
                        saveState = false
                    }
                    launchSingleTop = true
                    restoreState = false
                }
            },
            onOrder = { orderId ->
                navController.navigate("order/$orderId")
            },
            onShop = { code ->
                navController.navigate("shop/$code")
            },
        )
    }
}
