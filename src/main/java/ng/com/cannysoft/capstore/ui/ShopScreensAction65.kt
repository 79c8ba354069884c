/*
 * Holds a session model and four mutable states so that invoking the object runs
 * shopScreensAction65 with them, in constructor order.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.MutableState

class ShopScreensAction65(
    private val model: SessionViewModel,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = shopScreensAction65(
        model,
        state,
        state1,
        state2,
        state3,
    )
}

/**
 * Ask for a reset code for the email; once it is sent the screen moves to [EntryMode.Reset] with
 * the code and new password fields empty.
 */
@Suppress("UNCHECKED_CAST")
internal fun shopScreensAction65(
    model: SessionViewModel,
    email: MutableState<*>,
    mode: MutableState<*>,
    code: MutableState<*>,
    newPassword: MutableState<*>,
): Any? {
    val e = (email.value as String).trim()
    if (e.isEmpty()) {
        model.notice.value = "Enter your email address."
        return null
    }
    return model.sendReset(e) {
        (code as MutableState<String>).value = ""
        (newPassword as MutableState<String>).value = ""
        (mode as MutableState<EntryMode>).value = EntryMode.Reset
    }
}
