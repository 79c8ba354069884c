/*
 * Shows a centered developer credit block: a muted label, a title-styled name, and a bold contact
 * address that opens an email composer when tapped.
 */
package ng.com.cannysoft.capstore.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun DeveloperContact(context: Context) {
    Text("Developer", modifier = Modifier.fillMaxWidth(), color = Muted, textAlign = TextAlign.Center)
    Text("Acme Apps", modifier = Modifier.fillMaxWidth().padding(top = 4.dp), style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
    val address = "contact@developer.example"
    // Tapping starts an ACTION_SENDTO intent from the passed context, with a mailto URI built from
    // the same address value, so the shown text and the recipient always match.
    Text(address, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).clickable { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address"))) }, color = Brand, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
}
