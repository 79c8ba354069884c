/*
 * Builds the shop list header: a page title that depends on the holding flag, above a full-width
 * search field.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ShopListHeader(holding: Boolean, onBack: () -> Unit, model: ShopListViewModel, query: State<String>) {
    Column {
        PageTitle(if (holding) "Caps in the shop" else "Collected", onBack)
        // Edits go straight into model.query, while the field displays the separately passed query
        // state.
        SearchField(query.value, { model.query.value = it }, "Search name or nickname", Modifier.fillMaxWidth().padding(top = 8.dp))
    }
}
