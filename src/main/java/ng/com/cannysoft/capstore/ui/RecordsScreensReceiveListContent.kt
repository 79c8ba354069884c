/*
 * Captures the receive view model, the back action, the order callback and eight states, then builds the
 * lazy list items when the list scope calls it.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ng.com.cannysoft.capstore.data.CustomerEntity

/* Builds the receive list items through [receiveListContent]. */
class RecordsScreensReceiveListContent(
    val model: ReceiveViewModel,
    val onBack: () -> Unit,
    val onFinalized: (String) -> Unit,
    val name: MutableState<String>,
    val suggestions: State<List<CustomerEntity>>,
    val phone: MutableState<String>,
    val count: MutableState<String>,
    val deposit: MutableState<String>,
    val charge: MutableState<String>,
    val message: State<String?>,
    val shooting: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    /** Every captured value is passed in declaration order, with listScope last. */
    override fun invoke(listScope: LazyListScope): Unit =
        receiveListContent(model, onBack, onFinalized, name, suggestions, phone, count, deposit, charge, message, shooting, listScope)
}
