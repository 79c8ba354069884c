/*
 * Single activity that shows the Compose root bound to a SessionViewModel, and asks that model to
 * refresh each time it becomes visible.
 */
package ng.com.cannysoft.capstore

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

import ng.com.cannysoft.capstore.ui.CapStoreRoot
import ng.com.cannysoft.capstore.ui.SessionViewModel

class MainActivity : ComponentActivity() {
    /**
     * viewModels keeps the same instance across configuration changes such as rotation.
     */
    private val session by viewModels<SessionViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CapStoreRoot(session) }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, including a return from the background, not only at first
        // launch.
        session.refresh()
    }
}
