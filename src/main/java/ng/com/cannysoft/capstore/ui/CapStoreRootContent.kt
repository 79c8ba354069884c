/*
 * Returns the animated-content body that maps each Gate value to its screen. Loading shows a
 * centered spinner on the paper background, Activate shows the activation screen, Locked shows the
 * lock screen with its reason, and Ready shows the shop shell.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ng.com.cannysoft.capstore.Gate

internal fun CapStoreRootContent(
    session: SessionViewModel,
): @Composable AnimatedContentScope.(Gate) -> Unit = { current ->
    when (current) {
        Gate.Loading -> Box(
            Modifier
                .fillMaxSize()
                .background(Paper),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = Indigo)
        }

        Gate.Activate -> ActivateScreen(session)

        is Gate.Locked -> LockScreen(session, current.reason)

        is Gate.Ready -> {
            // The Ready gate's readOnly flag goes through LocalReadOnly, so any composable under
            // ShopShell can read it without a parameter.
            CompositionLocalProvider(LocalReadOnly provides current.readOnly) {
                ShopShell(session, current)
            }
        }
    }
}
