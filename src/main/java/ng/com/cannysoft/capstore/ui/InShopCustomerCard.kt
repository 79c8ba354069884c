/*
 * One customer whose caps are in the shop, as a tappable card: name and phone, the number of caps
 * here and, when there are several, the number of records they are in.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ng.com.cannysoft.capstore.data.InShopCustomer

@Composable
internal fun InShopCustomerCard(row: InShopCustomer, onClick: () -> Unit) {
    PaperCard(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(row.customer.name, style = MaterialTheme.typography.titleMedium)
                if (row.customer.phone.isNotBlank()) Text(row.customer.phone, color = Muted)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("${row.caps} cap${if (row.caps == 1) "" else "s"}", color = Brand, fontWeight = FontWeight.Bold)
                if (row.records > 1) Text("${row.records} records", color = Muted)
            }
        }
    }
}
