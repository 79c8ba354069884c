/*
 * Holds a session model and four mutable states so that invoking the object runs
 * sendResetCode with them, in constructor order.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.MutableState

internal class SendResetCodeAction(
    private val model: SessionViewModel,
    private val email: MutableState<String>,
    private val mode: MutableState<EntryMode>,
    private val code: MutableState<String>,
    private val newPassword: MutableState<String>,
) : () -> Any? {
    override fun invoke(): Any? = sendResetCode(
        model,
        email,
        mode,
        code,
        newPassword,
    )
}

/**
 * Ask for a reset code for the email; once it is sent the screen moves to [EntryMode.Reset] with
 * the code and new password fields empty.
 */
internal fun sendResetCode(
    model: SessionViewModel,
    email: MutableState<String>,
    mode: MutableState<EntryMode>,
    code: MutableState<String>,
    newPassword: MutableState<String>,
): Any? {
    val e = email.value.trim()
    if (e.isEmpty()) {
        model.notice.value = "Enter your email address."
        return null
    }
    return model.sendReset(e) {
        code.value = ""
        newPassword.value = ""
        mode.value = EntryMode.Reset
    }
}
