/*
 * Minimal stand-ins, written by ui6 only so the customer screens compile before ui7's versions
 * are merged: recordsListContent (the record timeline, with money lines picked for correcting) and
 * decodePortrait. Keep ui7's versions and delete this file when both are on main.
 */
package ng.com.cannysoft.capstore.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import ng.com.cannysoft.capstore.data.ShopRecord
import ng.com.cannysoft.capstore.data.formatCustomerBalance
import ng.com.cannysoft.capstore.data.formatNaira
import ng.com.cannysoft.capstore.data.formatWhen

/** The timeline head (balance, message), the newest records (all once [showAll]), money lines pickable into [chosen] when [enabled]. */
@Suppress("UNCHECKED_CAST")
internal fun recordsListContent(
    records: List<*>,
    photos: List<*>,
    onShowAll: () -> Unit,
    showAll: State<*>,
    message: State<*>,
    balance: State<*>,
    enabled: Boolean,
    onPhoto: (Int) -> Unit,
    chosen: MutableState<*>,
    listScope: LazyListScope,
) {
    val rows = records as List<ShopRecord>
    listScope.item(key = "record-head") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Record", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Text("Balance ${formatCustomerBalance(balance.value as Long)}", fontWeight = FontWeight.Bold)
        }
        (message.value as String?)?.let { Text(it, color = danger) }
    }
    val all = showAll.value == true
    listScope.items(if (all) rows else rows.take(8), key = { it.id }) { r ->
        val pick = enabled && r.moneyId != null
        Row(
            modifier = Modifier.fillMaxWidth().then(if (pick) Modifier.clickable { (chosen as MutableState<ShopRecord?>).value = r } else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(r.title, fontWeight = FontWeight.Bold)
                if (r.detail.isNotBlank()) Text(r.detail, color = muted)
                Text(formatWhen(r.at), color = muted)
            }
            r.amountKobo?.let { Text(formatNaira(it), fontWeight = FontWeight.Bold) }
        }
    }
    if (rows.size > 8) listScope.item(key = "record-more") {
        TextButton(onClick = onShowAll) { Text(if (all) "Show fewer" else "Show all ${rows.size}") }
    }
}

/** The picture at [uri] as a bitmap; throws when it cannot be read. */
internal fun decodePortrait(context: Context, uri: Uri): Bitmap =
    context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        ?: throw IllegalArgumentException("Not a picture: $uri")
