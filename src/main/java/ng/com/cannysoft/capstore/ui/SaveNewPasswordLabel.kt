/*
 * Holds a busy State owned by the caller and builds button content for the password-reset step
 * from it.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Label for the "Save new password" button; shows "Saving…" while busy. */
class SaveNewPasswordLabel(private val busy: State<Boolean>) {
    /**
     * The RowScope receiver fits the content slot of a Material3 Button, and reading busy.value
     * here ties the text to changes in the flag.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            if (busy.value) "Saving…" else "Save new password",
        )
    }
}
