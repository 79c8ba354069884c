/*
 * Renders the settings screen as navigation destination content and passes the held
 * SessionViewModel through, while the scope and back-stack entry parameters go unused.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal class ShopNavSettingsEntry(
    private val session: SessionViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        SettingsScreen(session = session)
    }
}
