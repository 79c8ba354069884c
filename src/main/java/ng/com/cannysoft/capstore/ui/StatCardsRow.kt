/*
 * Lays out two equal-width stat cards side by side as one lazy-list item: the total caps in the
 * shop, and the caps collected, subtitled "this week". Each card calls its own callback when
 * tapped. The counts are read from State inside the composable, so the row recomposes when either
 * count changes.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class StatCardsRow(
    private val onViewInShop: () -> Unit,
    private val onViewCollected: () -> Unit,
    private val capsInShop: State<Int>,
    private val collectedThisWeek: State<Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Giving both cards a weight of 1f splits the width left after the 12 dp gap evenly
            // between them.
            StatCard(
                "Total caps",
                capsInShop.value.toString(),
                modifier = Modifier.weight(1f),
                onClick = onViewInShop,
            )
            StatCard(
                "Collected",
                collectedThisWeek.value.toString(),
                modifier = Modifier.weight(1f),
                onClick = onViewCollected,
                subtitle = "this week",
            )
        }
    }
}
