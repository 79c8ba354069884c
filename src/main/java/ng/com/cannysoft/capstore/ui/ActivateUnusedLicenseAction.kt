/*
 * Captures a session model, one unused license option and six mutable states. Invoking the object
 * as a no-argument function forwards them all to activateUnusedLicense in constructor order and
 * returns its result.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.MutableState
import ng.com.cannysoft.capstore.data.UnusedLicenseOption

internal class ActivateUnusedLicenseAction(
    private val model: SessionViewModel,
    private val option: UnusedLicenseOption,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val token: MutableState<String>,
    private val mode: MutableState<EntryMode>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
) : () -> Any? {
    override fun invoke(): Any? = activateUnusedLicense(
        model,
        option,
        email,
        password,
        token,
        mode,
        newPassword,
        confirmPassword,
    )
}

/**
 * Activate with the unused licence the user picked after signing in; the key is kept in [token]
 * so that, after a required password change, the activation can be sent again.
 */
internal fun activateUnusedLicense(
    model: SessionViewModel,
    option: UnusedLicenseOption,
    email: MutableState<String>,
    password: MutableState<String>,
    token: MutableState<String>,
    mode: MutableState<EntryMode>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
): Any? {
    token.value = option.key
    return model.activate(email.value.trim(), password.value, option.key, onMustChangePassword = {
        newPassword.value = ""
        confirmPassword.value = ""
        mode.value = EntryMode.UpdatePassword
    })
}
