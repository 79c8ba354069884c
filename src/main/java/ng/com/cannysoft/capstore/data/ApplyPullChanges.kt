/*
 * Applies a pulled sync batch locally, record by record, in a fixed order: customers, orders,
 * caps, photos, then ledger entries, skipping any missing array.
 */
package ng.com.cannysoft.capstore.data

import org.json.JSONObject

internal suspend fun LedgerRepository.applyPullChanges(changes: JSONObject) {
        val customers = changes.optJSONArray("customers")
        if (customers != null) {
            for (index in 0 until customers.length()) {
                applyCustomer(customers.getJSONObject(index))
            }
        }
        val orders = changes.optJSONArray("orders")
        if (orders != null) {
            for (index in 0 until orders.length()) {
                applyOrder(orders.getJSONObject(index))
            }
        }
        val caps = changes.optJSONArray("caps")
        if (caps != null) {
            for (index in 0 until caps.length()) {
                applyCap(caps.getJSONObject(index))
            }
        }
        val photos = changes.optJSONArray("photos")
        if (photos != null) {
            for (index in 0 until photos.length()) {
                applyPhoto(photos.getJSONObject(index))
            }
        }
        val ledger = changes.optJSONArray("ledger")
        if (ledger != null) {
            for (index in 0 until ledger.length()) {
                applyLedger(ledger.getJSONObject(index))
            }
        }
        // Balances are recomputed once, after every ledger row is applied, and this runs even when
        // the batch held no arrays.
        rebuildBalances()
    
}
