/*
 * Runs the same receive flow as the plain receive destination, but prefills it with the customerId
 * read from the back-stack entry's arguments. Back clears the stack above the start destination
 * and shows the dashboard, and an opened order replaces this screen directly above the dashboard.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ShopNavReceiveCustomerEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing bundle or key gives an empty initial id rather than null.
        ReceiveScreen(
            initialCustomerId = backStackEntry.arguments?.getString("customerId").orEmpty(),
            onBack = {
                navController.navigate("dashboard") {
                    // Without the pop below, each back press would add another dashboard above the
                    // entries already on the stack.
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
                    popUpTo("dashboard")
                }
            },
        )
    }
}
