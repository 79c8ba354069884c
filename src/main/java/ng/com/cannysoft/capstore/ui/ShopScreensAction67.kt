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

/**
 * Set a new password with the reset code; once it is saved the screen returns to
 * [EntryMode.SignIn] with the new password filled in and the reset fields cleared.
 */
@Suppress("UNCHECKED_CAST")
internal fun shopScreensAction67(
    model: SessionViewModel,
    email: MutableState<*>,
    code: MutableState<*>,
    newPassword: MutableState<*>,
    confirmPassword: MutableState<*>,
    password: MutableState<*>,
    mode: MutableState<*>,
    showPassword: MutableState<*>,
    showNewPassword: MutableState<*>,
): Any? {
    val e = (email.value as String).trim()
    val c = (code.value as String).trim()
    val p = newPassword.value as String
    if (e.isEmpty() || c.isEmpty() || p.isEmpty()) {
        model.notice.value = "Enter your email, the reset code and a new password."
        return null
    }
    if (p != confirmPassword.value) {
        model.notice.value = "The two passwords do not match."
        return null
    }
    return model.resetPassword(e, c, p) {
        (password as MutableState<String>).value = p
        (code as MutableState<String>).value = ""
        (newPassword as MutableState<String>).value = ""
        (confirmPassword as MutableState<String>).value = ""
        (showPassword as MutableState<Boolean>).value = false
        (showNewPassword as MutableState<Boolean>).value = false
        (mode as MutableState<EntryMode>).value = EntryMode.SignIn
    }
}
