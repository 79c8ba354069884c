/*
 * Builds row content for an auth button. While busy it shows a small white spinner in place of the
 * label, so a single button serves both the idle and working states.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal fun AuthButtonLabel(
    busy: Boolean,
    label: String,
): @Composable RowScope.() -> Unit = {
    if (busy) {
        // The 22dp size and 2dp stroke keep the spinner small within the button row.
        CircularProgressIndicator(
            Modifier.size(22.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(label)
    }
}
