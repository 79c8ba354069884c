/*
 * Turns the customer's deactivate / reactivate handler, with its view model, scope, context and
 * two states, into a callback that takes a Boolean.
 */
package ng.com.cannysoft.capstore.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/* Forwards the chosen active flag, together with the captured state, to [onCustomerActiveChosen]. */
class CustomerActiveCallback(
    val dialog: MutableState<Boolean>,
    val scope: CoroutineScope,
    val context: Context,
    val model: CustomerDetailViewModel,
    val menu: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /** The value is already typed Boolean, so no cast is made, and the result is Unit. */
    override fun invoke(value: Boolean): Unit =
        onCustomerActiveChosen(dialog, scope, context, model, menu, value)
}
