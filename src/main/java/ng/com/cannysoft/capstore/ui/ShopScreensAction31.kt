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

/**
 * Activate with a licence key: email, password and key must all be filled in before the call; a
 * required password change switches the screen to [EntryMode.UpdatePassword].
 */
@Suppress("UNCHECKED_CAST")
internal fun shopScreensAction31(
    model: SessionViewModel,
    email: MutableState<*>,
    password: MutableState<*>,
    token: MutableState<*>,
    mode: MutableState<*>,
): Any? {
    val e = (email.value as String).trim()
    val p = password.value as String
    val t = (token.value as String).trim()
    if (e.isEmpty() || p.isEmpty() || t.isEmpty()) {
        model.notice.value = "Enter your email, password and licence key."
        return null
    }
    return model.activate(e, p, t, onMustChangePassword = { (mode as MutableState<EntryMode>).value = EntryMode.UpdatePassword })
}
