/*
 * The Compose root that MainActivity sets: the theme around an animated switch over the session's
 * gate, and a snackbar host that shows the app's flash messages. Behind the gate the session's
 * notice (such as "Your device is active.") is shown the same way and then consumed.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.Gate

@Composable
fun CapStoreRoot(session: SessionViewModel) {
    val gate by session.gate.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(session) { session.getApplication<CapStoreApp>().flashes.collect { snackbar.showSnackbar(it) } }
    LaunchedEffect(session) {
        combine(session.gate, session.notice) { g, n -> n.takeIf { g is Gate.Ready } }.filterNotNull().collect {
            session.consumeNotice()
            snackbar.showSnackbar(it)
        }
    }
    CapStoreTheme {
        Box(Modifier.fillMaxSize().background(Paper)) {
            AnimatedContent(targetState = gate, label = "gate", content = CapStoreRootContent(session))
            // Behind the gate the snackbar sits above the shell's bottom bar. The flash is drawn without a
            // Surface, which would take the taps meant for the controls under it (such as "Add customer").
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = if (gate is Gate.Ready) 80.dp else 0.dp)) {
                Text(
                    it.visuals.message,
                    Modifier.padding(12.dp).background(MaterialTheme.colorScheme.inverseSurface, RoundedCornerShape(4.dp)).padding(16.dp, 14.dp),
                    color = MaterialTheme.colorScheme.inverseOnSurface,
                )
            }
        }
    }
}
