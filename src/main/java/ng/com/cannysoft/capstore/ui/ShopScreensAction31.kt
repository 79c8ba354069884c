/*
 * Holds a session model and four mutable states so that invoking the object runs
 * shopScreensAction31 with them, in constructor order.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.MutableState

class ShopScreensAction31(
    private val model: SessionViewModel,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = shopScreensAction31(
        model,
        state,
        state1,
        state2,
        state3,
    )
}
