/*
 * Shows the customer list and picks its layout from the current screen width. List actions become
 * pushes of customer, order, receive and collect routes.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.navigation.NavHostController

@Composable
internal fun ShopNavCustomersEntry(nav: NavHostController) {
    // Two-pane layout from 840dp width upward
    val isLandscape = LocalConfiguration.current.screenWidthDp >= 840
    CustomersScreen(
        isLandscape = isLandscape,
        onCustomerClick = { custId -> nav.navigate("customer/$custId") },
        onOrderClick = { capId -> nav.navigate("order/$capId") },
        onReceive = { capId -> nav.navigate("receive/$capId") },
        onCollect = { capId -> nav.navigate("collect/$capId") },
    )
}
