/*
 * Turns a shared busy State into button content whose text follows that flag.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Label for the "Send reset code" button; shows "Sending…" while busy. */
class SendResetCodeLabel(private val busy: State<Boolean>) {
    /**
     * busy.value is read during composition, so the label recomposes whenever that State changes.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            if (busy.value) "Sending…" else "Send reset code",
        )
    }
}
