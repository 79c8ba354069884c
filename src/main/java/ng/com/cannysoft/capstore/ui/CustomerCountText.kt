/*
 * Renders, as a lazy-list item, a one-line count of the customers held in the hits state, drawn in
 * the muted colour.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ng.com.cannysoft.capstore.data.CustomerEntity

class CustomerCountText(
    private val hits: State<List<CustomerEntity>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // An empty list gives the no-match message, one hit gives "1 customer" and three give "3
        // customers".
        Text(
            if (hits.value.isEmpty()) "No customer matches that search."
            else "${hits.value.size} customer${if (hits.value.size == 1) "" else "s"}",
            color = Muted
        )
    }
}
