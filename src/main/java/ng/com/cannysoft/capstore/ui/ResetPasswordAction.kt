/*
 * Captures a session model and eight mutable states. Invoking the object as a no-argument function
 * forwards them all to resetPasswordWithCode in constructor order and returns its result.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.MutableState

internal class ResetPasswordAction(
    private val model: SessionViewModel,
    private val email: MutableState<String>,
    private val code: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val password: MutableState<String>,
    private val mode: MutableState<EntryMode>,
    private val showPassword: MutableState<Boolean>,
    private val showNewPassword: MutableState<Boolean>,
) : () -> Any? {
    override fun invoke(): Any? = resetPasswordWithCode(
        model,
        email,
        code,
        newPassword,
        confirmPassword,
        password,
        mode,
        showPassword,
        showNewPassword,
    )
}

/**
 * Set a new password with the reset code; once it is saved the screen returns to
 * [EntryMode.SignIn] with the new password filled in and the reset fields cleared.
 */
internal fun resetPasswordWithCode(
    model: SessionViewModel,
    email: MutableState<String>,
    code: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    password: MutableState<String>,
    mode: MutableState<EntryMode>,
    showPassword: MutableState<Boolean>,
    showNewPassword: MutableState<Boolean>,
): Any? {
    val e = email.value.trim()
    val c = code.value.trim()
    val p = newPassword.value
    if (e.isEmpty() || c.isEmpty() || p.isEmpty()) {
        model.notice.value = "Enter your email, the reset code and a new password."
        return null
    }
    if (p != confirmPassword.value) {
        model.notice.value = "The two passwords do not match."
        return null
    }
    return model.resetPassword(e, c, p) {
        password.value = p
        code.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        showPassword.value = false
        showNewPassword.value = false
        mode.value = EntryMode.SignIn
    }
}
