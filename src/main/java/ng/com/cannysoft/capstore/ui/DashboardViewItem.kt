/*
 * Builds a lazy-list item with a full-width text button, labelled by viewInShopLabel, that calls
 * onViewInShop when tapped.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal fun DashboardViewItem(
    onViewInShop: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    TextButton(onViewInShop, Modifier.fillMaxWidth()) { viewInShopLabel() }
}
