/*
 * Renders the settings screen as navigation destination content and passes the held
 * SessionViewModel through, while the scope, back-stack entry, composer and change-flag parameters
 * go unused.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry

internal class ShopNavSettingsEntry(
    private val session: SessionViewModel,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer?,
        changed: Int,
    ) {
        SettingsScreen(session = session)
    }
}
