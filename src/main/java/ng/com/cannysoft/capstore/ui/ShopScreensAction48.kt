/*
 * Captures a session model, one unused license option and six mutable states. Invoking the object
 * as a no-argument function forwards them all to shopScreensAction48 in constructor order and
 * returns its result.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.MutableState
import ng.com.cannysoft.capstore.data.UnusedLicenseOption

class ShopScreensAction48(
    private val model: SessionViewModel,
    private val option: UnusedLicenseOption,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = shopScreensAction48(
        model,
        option,
        state,
        state1,
        state2,
        state3,
        state4,
        state5,
    )
}
