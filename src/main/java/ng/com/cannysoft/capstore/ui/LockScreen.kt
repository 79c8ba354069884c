/*
 * The screen shown while the gate is Locked. It says why the app is locked and offers what the
 * session has for that reason: a modified copy can fetch the official release through the update
 * check; a revoked phone, or one whose licence expired, goes back to the activation screen, where
 * it can sign in or activate with a licence (an expired one can also buy a licence or check
 * again).
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ng.com.cannysoft.capstore.Gate

@Composable
internal fun LockScreen(session: SessionViewModel, reason: String) {
    val context = LocalContext.current
    val (title, text) = when (reason) {
        "modified" -> "Cap Store is locked" to
            "This copy of Cap Store was modified, so it cannot open the shop. Install the official release to go on."
        "revoked" -> "This phone was signed out" to
            "This phone was removed from its account and its records on the phone were wiped. Activate it again to go on."
        "expired" -> "Your licence has ended" to
            "The shop stays closed until this phone is activated with a licence that is still valid."
        else -> "Cap Store is locked" to reason
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(Paper)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Lucide.Lock, contentDescription = null, tint = Danger, modifier = Modifier.padding(top = 32.dp).size(48.dp))
        Text(title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        Text(text, color = Muted, textAlign = TextAlign.Center)
        when (reason) {
            "modified" -> UpdateSection(session)
            "revoked", "expired" -> {
                Button(
                    onClick = { session.gate.value = Gate.Activate },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand, contentColor = Color.White),
                ) { Text(if (reason == "revoked") "Activate this phone again" else "Activate with a licence") }
                if (reason == "expired") {
                    OutlinedButton(onClick = { openLink(context, defaultBuyUrl()) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Buy a licence")
                    }
                    TextButton(onClick = { session.refresh() }) { Text("Check again") }
                }
            }
        }
        DeveloperContact(context)
    }
}
