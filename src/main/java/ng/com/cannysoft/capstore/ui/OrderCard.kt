/*
 * One order as a tappable card: customer, label and cap count, when it was received (or
 * collected) and its status pill. A tap hands the order id to onOpenOrder.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ng.com.cannysoft.capstore.data.OrderEntity
import ng.com.cannysoft.capstore.data.formatReceived
import ng.com.cannysoft.capstore.data.formatWhen

@Composable
fun OrderCard(order: OrderEntity, onOpenOrder: (String) -> Unit) {
    val here = capsAreHere(order.status)
    PaperCard(Modifier.fillMaxWidth().clickable { onOpenOrder(order.id) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(order.customerName, style = MaterialTheme.typography.titleMedium)
                Text(
                    listOf(order.label, if (order.capCount == 1) "1 cap" else "${order.capCount} caps")
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    color = Muted,
                )
                // Orders still here show when they came in; collected ones when they left.
                Text(if (here) formatReceived(order.createdAt) else "Collected: ${formatWhen(order.collectedAt)}", color = Muted, style = MaterialTheme.typography.bodyMedium)
            }
            StatusPill(capStatusLabel(order.status), if (here) Indigo else OkGreen)
        }
    }
}
