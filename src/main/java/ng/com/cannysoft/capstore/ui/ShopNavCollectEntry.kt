/*
 * Shows the customer collect screen for the customerId read from the back-stack entry's arguments,
 * with fixed title and subtitle text. Back resets the stack to the dashboard, and choosing an
 * order pushes its order route, for example id 42 giving "order/42".
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ShopNavCollectEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle and a missing customerId key both give an empty string, so
        // the screen always receives a non-null id.
        CustomerCollectScreen(
            customerId = backStackEntry.arguments?.getString("customerId").orEmpty(),
            onBack = {
                navController.navigate("dashboard") {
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
            title = "Received caps",
            subtitle = "Choose which caps to open.",
        )
    }
}
