/*
 * Shows the dashboard and turns each of its callbacks into a push onto the navigation back stack,
 * building routes like order/{capId}, customer/{custId} and shop/{shopId} from the ids the screen
 * hands up.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun ShopNavDashboardEntry(nav: NavHostController) {
    DashboardScreen(
        onOrderClick = { capId -> nav.navigate("order/$capId") },
        onCustomerClick = { custId -> nav.navigate("customer/$custId") },
        onReceive = { nav.navigate("receive") },
        onCollect = { nav.navigate("collect") },
        onInShop = { nav.navigate("inshop") },
        onCollected = { nav.navigate("collected") },
        onShop = { shopId -> nav.navigate("shop/$shopId") },
    )
}
