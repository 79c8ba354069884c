/*
 * The shop behind the gate: a NavHost with one route per screen and a bottom bar built from the
 * tab destinations. The first tab is the start destination; a tab tap pops back to it, keeps one
 * copy of the tab and restores the tab's saved state.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ng.com.cannysoft.capstore.Gate

/**
 * Every route string that the entries pass to nav.navigate must match one of the composable routes
 * declared below. Navigating to a route that is not in the graph throws.
 */
@Composable
internal fun ShopShell(session: SessionViewModel, gate: Gate.Ready) {
    // rememberNavController keeps the same controller across recompositions, so the back stack
    // survives redraws of the shell.
    val nav = rememberNavController()
    // The order of this list is the order of the bar, and its first route is also the NavHost
    // start destination. Each route must equal a composable route below, or its tab leads nowhere.
    val tabs = listOf(
        Dest("dashboard", "Dashboard", Lucide.LayoutDashboard),
        Dest("customers", "Customers", Lucide.Users),
        Dest("settings", "Settings", Lucide.Settings),
    )
    // Reading the back stack as state makes the bar recompose whenever the destination changes,
    // which keeps the selected tab in step with the screen.
    val current by nav.currentBackStackEntryAsState()
    Scaffold(
        containerColor = Paper,
        bottomBar = {
            NavigationBar(containerColor = CardWhite) {
                // A tab is selected only when the current destination, or a graph above it, has
                // exactly the tab's route. On order/{id} or camera/{capId}, no tab is lit.
                tabs.forEach { dest ->
                    NavigationBarItem(
                        selected = current?.destination?.hierarchy?.any { it.route == dest.route } == true,
                        onClick = {
                            nav.navigate(dest.route) {
                                // Popping to the start destination with saveState keeps the stack
                                // flat. For example, from dashboard → customers → customer/x,
                                // tapping Settings saves and pops the customers stack, and a later
                                // Customers tap with restoreState brings customer/x back.
                                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(dest.icon, contentDescription = null) },
                        label = { Text(dest.label) },
                    )
                }
            }
        },
    ) { padding ->
        // The gate's read-only flag reaches the screens through LocalReadOnly (CapStoreRootContent).
        NavHost(nav, startDestination = tabs.first().route, modifier = Modifier.padding(padding)) {
            composable("dashboard") { ShopNavDashboardEntry(nav) }
            composable("customers") { ShopNavCustomersEntry(nav) }
            // The {id} placeholder becomes an argument of the back stack entry handed to the entry
            // as it.
            composable("customer/{id}") { ShopNavCustomerDetailEntry(nav, it) }
            // These entries return a composable lambda, which is called here with the
            // AnimatedContentScope and the back stack entry.
            composable("receive") { ShopNavReceiveEntry(nav)(this, it) }
            composable("receive/{customerId}") { ShopNavReceiveCustomerEntry(nav)(this, it) }
            composable("camera/{capId}") { ShopNavCameraEntry(nav, it) }
            composable("order/{id}") { ShopNavOrderEntry(nav, it) }
            // The collect screen is wired inline: back pops, an order opens order/<id>, and
            // choosing a customer opens collect/<customerId>.
            composable("collect") { CollectScreen(onBack = { nav.popBackStack() }, onOrder = { nav.navigate("order/$it") }, onChoose = { nav.navigate("collect/$it") }) }
            composable("collect/{customerId}") { ShopNavCollectEntry(nav)(this, it) }
            // shop/{customerId} reuses the collect entry, and the same customerId argument name
            // lets one entry read both routes.
            composable("shop/{customerId}") { ShopNavCollectEntry(nav)(this, it) }
            composable("inshop") { ShopNavShopListEntry(nav)(this, it) }
            composable("collected") { ShopNavShopListOnlyEntry(nav)(this, it) }
            // Settings is the only entry that gets the session view model, not the nav controller.
            composable("settings") { ShopNavSettingsEntry(session)(this, it) }
        }
    }
}
