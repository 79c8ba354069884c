/*
 * Turns the customer detail toggle handler, with its view model, scope, context and two states,
 * into a callback that takes a Boolean.
 */
package ng.com.cannysoft.capstore.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/* Forwards a boolean result, together with the captured state, to [onCustomerDetailToggle]. */
class CustomerDetailBooleanCallback(
    val firstState: MutableState<*>,
    val scope: CoroutineScope,
    val context: Context,
    val model: CustomerDetailViewModel,
    val secondState: MutableState<*>,
) : (Boolean) -> Unit {
    /**
     * Unlike the records callback, the value is already typed Boolean, so no cast is made, and the
     * result is Unit.
     */
    override fun invoke(value: Boolean): Unit =
        onCustomerDetailToggle(firstState, scope, context, model, secondState, value)
}
