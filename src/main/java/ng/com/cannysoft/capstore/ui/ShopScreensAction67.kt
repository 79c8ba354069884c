/*
 * Captures a session model and eight mutable states. Invoking the object as a no-argument function
 * forwards them all to shopScreensAction67 in constructor order and returns its result.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.MutableState

class ShopScreensAction67(
    private val model: SessionViewModel,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = shopScreensAction67(
        model,
        state,
        state1,
        state2,
        state3,
        state4,
        state5,
        state6,
        state7,
    )
}
