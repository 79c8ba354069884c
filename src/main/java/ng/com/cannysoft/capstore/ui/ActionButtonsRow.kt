/*
 * Draws the two main stock actions as one lazy-list item, with each button taking half the row and
 * firing its own callback. readOnly is a constructor value, so changing it needs a new instance.
 * It disables only Receive Stock, and Collect Cap stays usable in both modes.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ActionButtonsRow(
    private val readOnly: Boolean,
    private val onReceive: () -> Unit,
    private val onCollect: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // When readOnly is true this button is disabled, so onReceive can't fire. Otherwise it
            // is filled with the brand colour and white content.
            Button(
                onClick = onReceive,
                modifier = Modifier.weight(1f),
                enabled = !readOnly,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Brand,
                    contentColor = Color.White,
                )
            ) {
                // The icon has a null content description, so accessibility services announce only
                // the label text.
                Icon(Icons.Filled.Add, null)
                Spacer(Modifier.size(6.dp))
                Text("Receive Stock")
            }
            // This button matches Receive Stock but uses brandGold and sets no enabled flag, so it
            // always responds to taps.
            Button(
                onClick = onCollect,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BrandGold,
                    contentColor = Color.White,
                )
            ) {
                Icon(Icons.Filled.Add, null)
                Spacer(Modifier.size(6.dp))
                Text("Collect Cap")
            }
        }
    }
}
