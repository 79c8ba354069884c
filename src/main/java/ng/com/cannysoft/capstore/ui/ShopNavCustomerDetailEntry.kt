/*
 * Shows one customer by the id taken from the back-stack entry. It offers a reset to the dashboard
 * and forward pushes to order, receive and collect routes.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun ShopNavCustomerDetailEntry(nav: NavHostController, entry: NavBackStackEntry) {
    // A missing id argument becomes an empty string and is still passed to the screen.
    val id = entry.arguments?.getString("id") ?: ""
    CustomerDetailScreen(
        customerId = id,
        onDashboard = {
            nav.navigate("dashboard") {
                // Clears everything above the start destination but keeps the start destination
                // itself, and saves no state for the popped entries.
                popUpTo(nav.graph.startDestinationId) { inclusive = false; saveState = false }
                // Avoids stacking a second dashboard copy and shows it fresh instead of restoring
                // earlier state.
                launchSingleTop = true; restoreState = false
            }
        },
        onOrderClick = { capId -> nav.navigate("order/$capId") },
        onReceive = { capId -> nav.navigate("receive/$capId") },
        onCollect = { capId -> nav.navigate("collect/$capId") },
    )
}
