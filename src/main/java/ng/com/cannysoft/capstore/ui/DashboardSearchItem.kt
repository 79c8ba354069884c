/*
 * Builds a lazy-list item with the dashboard search field. It reads its text from queryState and
 * writes each edit straight to the model's query.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal fun DashboardSearchItem(
    model: DashboardViewModel,
    queryState: State<String>,
): @Composable LazyItemScope.() -> Unit = {
    val q = queryState.value
    val onQueryChange = remember(model) { { it: String -> model.query.value = it } }
    SearchField(q, onQueryChange, "Search name, phone, or nickname", Modifier.fillMaxWidth())
}
