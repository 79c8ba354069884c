/*
 * Holds the records toggle handler's inputs so the object can be passed where a one-argument
 * function is expected.
 */
package ng.com.cannysoft.capstore.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/* Forwards a boolean result, together with the captured state, to [onRecordsToggle]. */
class RecordsScreensBooleanCallback(
    val firstState: MutableState<*>,
    val scope: CoroutineScope,
    val context: Context,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
) : (Any?) -> Any? {
    /**
     * The cast throws if value is null or not a Boolean, and the handler's return value is passed
     * back unchanged.
     */
    override fun invoke(value: Any?): Any? =
        onRecordsToggle(firstState, scope, context, secondState, thirdState, value as Boolean)
}
