/*
 * Records money movements and activity for customers and builds a timeline from stored rows.
 * insertMoney writes a ledger row and passes it to queue under "ledger", then refreshes the
 * customer's cached balance and the shop-wide outstanding figure. buildRecord merges orders,
 * photos, ledger entries and activity rows into one newest-first ShopRecord list.
 */
package ng.com.cannysoft.capstore.data

import android.content.Context
import java.util.UUID

class LedgerRepository(private val context: Context) {

    private val db = AppDatabase.get(context)

    // ---- ledger & activity -------------------------------------------------------------
    suspend fun insertMoney(customerId: String, orderId: String?, type: String, amountKobo: Long, note: String, now: Long) {
        val id = UUID.randomUUID().toString()
        val e = LedgerEntryEntity(id, customerId, orderId, type, amountKobo, note, now, now)
        db.ledger().upsert(e); queue("ledger", id, ledgerPayload(e))
        // The balance is recomputed after the upsert so that balanceOf sees the new row, and the
        // outstanding total is refreshed last.
        recomputeCustomer(customerId, now); refreshOutstanding()
    }

    // Derived balance from the ledger.
    private suspend fun recomputeCustomer(customerId: String, now: Long) {
        // The balance is read from the ledger instead of being adjusted in place, so repeating the
        // call gives the same value.
        val bal = db.ledger().balanceOf(customerId)
        db.customers().setBalance(customerId, bal)
    }

    private suspend fun refreshOutstanding() {
        // The current outstanding total is read and written back, caching it in the summary.
        db.summary().setOutstanding(db.summary().outstanding())
    }

    suspend fun logAction(customerId: String, orderId: String, title: String, detail: String, at: Long) {
        db.activities().upsert(ActivityEntity(UUID.randomUUID().toString(), customerId, orderId, title, detail, at))
    }

    // ---- the derived shop record list --------------------------------------------------
    private fun buildRecord(
        orders: List<OrderEntity>,
        photos: List<PhotoEntity>,
        ledger: List<LedgerEntryEntity>,
        extras: List<ActivityEntity>,
    ): List<ShopRecord> {
        // The capacity allows two events per order, one for received and one for collected.
        val events = ArrayList<ShopRecord>(orders.size * 2 + photos.size + ledger.size + extras.size)

        orders.forEach { o ->
            events += ShopRecord("received-${o.id}", o.createdAt,
                "Caps received",
                "${o.capCount} cap${if (o.capCount == 1) "" else "s"} · ${o.label}", "")
            if (!capsAreHere(o.status)) {
                val collected = "${o.capCount} cap${if (o.capCount == 1) "" else "s"}"
                val cap = o.label.trim()
                val who = if (o.collectedBy == "behalf" && o.collectorName.isNotBlank()) "Collected by ${o.collectorName}" else null
                // The label is dropped when it is blank or equals the count text, ignoring case,
                // so capCount 1 with label "1 cap" gives just "1 cap".
                val detail = listOf(collected, cap.takeIf { it.isNotBlank() && !it.equals(collected, true) }, who)
                    .filterNotNull()
                    .joinToString(" · ")
                // A collectedAt of zero or less counts as unset, so updatedAt dates the event
                // instead.
                val collectedAt = o.collectedAt.takeIf { it > 0L } ?: o.updatedAt
                events += ShopRecord("collected-${o.id}", collectedAt, "Collected", detail, "")
            }
        }
        // Each order gets one Photos event, dated by its earliest photo.
        photos.groupBy { it.orderId }.forEach { (orderId, group) ->
            if (group.isNotEmpty()) events += ShopRecord("photos-$orderId", group.minOf { it.createdAt },
                "Photos", "${group.size} ${if (group.size == 1) "photo" else "photos"}", "")
        }

        ledger.forEach { l ->
            val isCharge = l.type == "charge"
            events += ShopRecord("money-${l.id}", l.createdAt,
                if (l.type == "payment" || l.type == "deposit") "Deposit" else "Service charge",
                l.note.takeIf { it != "Wash" && it != "Wash charge" && it != "Service charge" } ?: "",
                if (isCharge) "" else "in",
                l.amountKobo,
                l.id)
        }
        extras.forEach { a -> events += ShopRecord(a.id, a.createdAt, a.title, a.detail, "") }

        // The sort is stable, so events with equal times keep their build order.
        return events.sortedByDescending { it.createdAt }
    }
}
