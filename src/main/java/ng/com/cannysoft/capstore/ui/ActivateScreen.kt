/*
 * The activation screen shown while the gate is Activate: one form whose mode decides its fields
 * and its action. NewLicence activates with a licence key or starts the free trial, SignIn signs
 * in to an account, Forgot asks for a reset code and Reset sets a new password with it,
 * PickLicence lists the account's unused licences after a sign-in, and UpdatePassword replaces a
 * password the server asks to change. The session's notice is shown under the form.
 */
package ng.com.cannysoft.capstore.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [start] is the mode the screen opens in. */
@Composable
internal fun ActivateScreen(session: SessionViewModel, start: EntryMode = EntryMode.NewLicence) {
    val context = LocalContext.current
    val busyState = session.busy.collectAsState()
    val busy = busyState.value
    val notice by session.notice.collectAsState()
    val unusedLicenses by session.unusedLicenses.collectAsState()
    val buyUrlHint by session.buyUrlHint.collectAsState()

    val mode = remember { mutableStateOf(start) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val token = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val showNewPassword = remember { mutableStateOf(false) }
    val trialDays = remember { mutableStateOf(30) }
    val buyUrl = remember { mutableStateOf(defaultBuyUrl()) }
    // The offer is fetched over the network, so off the main thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadActivateInfo(session, trialDays, buyUrl) } }

    val activate = remember { ActivateWithKeyAction(session, email, password, token, mode) }
    val sendReset = remember { SendResetCodeAction(session, email, mode, code, newPassword) }
    val reset = remember {
        ResetPasswordAction(session, email, code, newPassword, confirmPassword, password, mode, showPassword, showNewPassword)
    }
    // After a password change the user goes on where the change was asked: with the licence key
    // when one was entered, otherwise by signing in.
    val afterPassword = { if (token.value.isBlank()) EntryMode.SignIn else EntryMode.NewLicence }
    // Links and back arrows drop the previous mode's notice.
    val go = { next: EntryMode -> session.consumeNotice(); mode.value = next }

    Column(
        Modifier
            .fillMaxSize()
            .background(Paper)
            .clearFocusOnTap()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (mode.value) {
            EntryMode.NewLicence -> {
                PageTitle("Activate this phone")
                Text("Enter your account and the licence key you bought.", color = Muted)
                EmailField(email)
                PasswordField(password, "Password", showPassword)
                OutlinedTextField(
                    value = token.value, onValueChange = { token.value = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Licence key") }, singleLine = true,
                )
                AuthButton(busy, "Activate") { activate() }
                TextButton(onClick = {
                    val e = email.value.trim()
                    if (e.isEmpty() || password.value.isEmpty()) session.notice.value = "Enter your email and a password."
                    else session.signUp(e, password.value)
                }, enabled = !busy) { Text("Start a ${trialDays.value}-day free trial") }
                TextButton(onClick = { openLink(context, buyUrl.value) }) { Text("Buy a licence") }
                TextButton(onClick = { go(EntryMode.SignIn) }) { Text("I have an account: sign in") }
            }

            EntryMode.SignIn -> {
                PageTitle("Sign in to your account", onBack = { go(EntryMode.NewLicence) })
                EmailField(email)
                PasswordField(password, "Password", showPassword)
                AuthButton(busy, "Sign in") {
                    val e = email.value.trim()
                    if (e.isEmpty() || password.value.isEmpty()) session.notice.value = "Enter your email and password."
                    else session.login(
                        e, password.value,
                        onChooseLicense = { mode.value = EntryMode.PickLicence },
                        onMustChangePassword = {
                            newPassword.value = ""; confirmPassword.value = ""
                            mode.value = EntryMode.UpdatePassword
                        },
                    )
                }
                TextButton(onClick = { go(EntryMode.Forgot) }) { Text("Forgot password?") }
            }

            EntryMode.Forgot -> {
                PageTitle("Forgot password", onBack = { go(EntryMode.SignIn) })
                Text("We will email you a code to set a new password.", color = Muted)
                EmailField(email)
                Button(onClick = { sendReset() }, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = remember { SendResetCodeLabel(busyState) }.content)
                TextButton(onClick = { go(EntryMode.Reset) }) { Text("I already have a code") }
            }

            EntryMode.Reset -> {
                PageTitle("Set a new password", onBack = { go(EntryMode.Forgot) })
                Text("Enter the code we emailed you and choose a new password.", color = Muted)
                EmailField(email)
                OutlinedTextField(
                    value = code.value, onValueChange = { code.value = it.trim() },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Reset code") }, singleLine = true,
                )
                PasswordField(newPassword, "New password", showNewPassword)
                PasswordField(confirmPassword, "Repeat new password", showNewPassword)
                Button(onClick = { reset() }, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = remember { SaveNewPasswordLabel(busyState) }.content)
            }

            EntryMode.PickLicence -> {
                PageTitle("Choose a licence", onBack = { session.clearLicenseChoices(); go(EntryMode.SignIn) })
                if (unusedLicenses.isEmpty()) {
                    Text("This account has no licence left for another phone.", color = Muted)
                } else {
                    Text("This account has licences not yet used on a phone. Pick one for this phone.", color = Muted)
                }
                unusedLicenses.forEach { option ->
                    PaperCard(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(option.kind.replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.titleMedium)
                                Text(option.keyHint, color = Muted)
                            }
                            val pick = remember(option) {
                                ActivateUnusedLicenseAction(session, option, email, password, token, mode, newPassword, confirmPassword)
                            }
                            Button(onClick = { pick() }, enabled = !busy) { Text("Use") }
                        }
                    }
                }
                TextButton(onClick = { openLink(context, buyUrlHint.ifBlank { buyUrl.value }) }) { Text("Buy a licence") }
            }

            EntryMode.UpdatePassword -> {
                PageTitle("Change your password", onBack = { go(afterPassword()) })
                Text("Your password must be changed before this phone can go on.", color = Muted)
                PasswordField(password, "Current password", showPassword)
                PasswordField(newPassword, "New password", showNewPassword)
                PasswordField(confirmPassword, "Repeat new password", showNewPassword)
                Button(onClick = {
                    when {
                        password.value.isEmpty() || newPassword.value.isEmpty() ->
                            session.notice.value = "Enter your current and your new password."
                        newPassword.value != confirmPassword.value ->
                            session.notice.value = "The two passwords do not match."
                        else -> session.setPassword(email.value.trim(), password.value, newPassword.value) {
                            password.value = newPassword.value
                            newPassword.value = ""; confirmPassword.value = ""
                            mode.value = afterPassword()
                        }
                    }
                }, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = remember { SavePasswordLabel(busyState) }.content)
            }
        }

        notice?.let { text ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Lucide.Info, contentDescription = null, tint = Indigo, modifier = Modifier.padding(end = 8.dp).size(18.dp))
                Text(text, color = Ink)
            }
        }
    }
}

@Composable
private fun EmailField(email: MutableState<String>) {
    OutlinedTextField(
        value = email.value, onValueChange = { email.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("Email") },
        leadingIcon = { Icon(Lucide.Mail, contentDescription = null) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true,
    )
}

/** A password field whose eye button shows or hides the text; [shown] may be shared by fields. */
@Composable
private fun PasswordField(value: MutableState<String>, label: String, shown: MutableState<Boolean>) {
    OutlinedTextField(
        value = value.value, onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text(label) },
        leadingIcon = { Icon(Lucide.Lock, contentDescription = null) },
        trailingIcon = {
            IconButton(onClick = { shown.value = !shown.value }) {
                Icon(
                    if (shown.value) Lucide.EyeOff else Lucide.Eye,
                    contentDescription = if (shown.value) "Hide password" else "Show password",
                )
            }
        },
        visualTransformation = if (shown.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true,
    )
}

@Composable
private fun AuthButton(busy: Boolean, label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick, enabled = !busy, modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Brand, contentColor = Color.White),
        content = AuthButtonLabel(busy, label),
    )
}

/** Opens [url] in the phone's browser. */
internal fun openLink(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
