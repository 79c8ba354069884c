/*
 * Shows the receive screen without an initial customer id and turns its callbacks into
 * navigations. Back resets to the dashboard, and an opened order replaces this screen so that the
 * order sits just above the dashboard.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ShopNavReceiveEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ReceiveScreen(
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
                navController.navigate("order/$orderId") {
                    // Pops the entries above the dashboard route but keeps the dashboard itself
                    // before pushing the order, so back from the order skips the receive screen.
                    popUpTo("dashboard")
                }
            },
        )
    }
}
