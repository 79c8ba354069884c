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

/**
 * Activate with the unused licence the user picked after signing in; the key is kept in [token]
 * so that, after a required password change, the activation can be sent again.
 */
@Suppress("UNCHECKED_CAST")
internal fun shopScreensAction48(
    model: SessionViewModel,
    option: UnusedLicenseOption,
    email: MutableState<*>,
    password: MutableState<*>,
    token: MutableState<*>,
    mode: MutableState<*>,
    newPassword: MutableState<*>,
    confirmPassword: MutableState<*>,
): Any? {
    (token as MutableState<String>).value = option.key
    return model.activate((email.value as String).trim(), password.value as String, option.key, onMustChangePassword = {
        (newPassword as MutableState<String>).value = ""
        (confirmPassword as MutableState<String>).value = ""
        (mode as MutableState<EntryMode>).value = EntryMode.UpdatePassword
    })
}
