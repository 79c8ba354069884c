/*
 * Holds a session model and four mutable states so that invoking the object runs
 * activateWithKey with them, in constructor order.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.MutableState

internal class ActivateWithKeyAction(
    private val model: SessionViewModel,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val token: MutableState<String>,
    private val mode: MutableState<EntryMode>,
) : () -> Any? {
    override fun invoke(): Any? = activateWithKey(
        model,
        email,
        password,
        token,
        mode,
    )
}

/**
 * Activate with a licence key: email, password and key must all be filled in before the call; a
 * required password change switches the screen to [EntryMode.UpdatePassword].
 */
internal fun activateWithKey(
    model: SessionViewModel,
    email: MutableState<String>,
    password: MutableState<String>,
    token: MutableState<String>,
    mode: MutableState<EntryMode>,
): Any? {
    val e = email.value.trim()
    val p = password.value
    val t = token.value.trim()
    if (e.isEmpty() || p.isEmpty() || t.isEmpty()) {
        model.notice.value = "Enter your email, password and licence key."
        return null
    }
    return model.activate(e, p, t, onMustChangePassword = { mode.value = EntryMode.UpdatePassword })
}
