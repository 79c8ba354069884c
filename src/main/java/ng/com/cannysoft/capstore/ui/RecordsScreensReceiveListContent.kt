/*
 * Captures the receive view model, an action, a string callback and eight states, then builds the
 * lazy list items when the list scope calls it.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/* Builds the receive list items through [receiveListContent]. */
class RecordsScreensReceiveListContent(
    val model: ReceiveViewModel,
    val action: () -> Unit,
    val callback: (String) -> Unit,
    val firstState: MutableState<*>,
    val secondState: State<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: State<*>,
    val eighthState: MutableState<*>,
) : (LazyListScope) -> Unit {
    /**
     * Every captured value is passed in declaration order, with listScope last. Most fields share
     * the erased types MutableState<*> or State<*>, so reordering fields or arguments would still
     * compile but hand states to the wrong parameters.
     */
    override fun invoke(listScope: LazyListScope): Unit =
        receiveListContent(model, action, callback, firstState, secondState, thirdState, fourthState, fifthState, sixthState, seventhState, eighthState, listScope)
}
