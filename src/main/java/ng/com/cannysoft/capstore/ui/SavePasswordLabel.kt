/*
 * Maps a busy State to button content for saving a password.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Label for the "Save password" button; shows "Saving…" while busy. */
class SavePasswordLabel(private val busy: State<Boolean>) {
    /**
     * Created once per instance, yet busy.value is read at each composition, so the text always
     * shows the current flag.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            if (busy.value) "Saving…" else "Save password",
        )
    }
}
