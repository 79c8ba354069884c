/*
 * takes the dropoff form and writes a whole drop-off in one pass : the customer is found by name
 * or added, then one order, one container cap and any counter money are written, all carrying that
 * customer's id. every row is upserted locally and then queued for sync. the summary counts go up
 * as rows are made. a blank name stops everything before any write.
 */
package ng.com.cannysoft.capstore.data

import java.util.UUID

/**
 * Creates a drop-off from the dropoff form : an order of `capCount` caps. it resolves the
 * customer (or adds them), then opens one container cap for the photos still to come.
 * returns the order and cap ids, or empty ids when there's no customer name.
 */
internal suspend fun LedgerRepository.receiveCaps(
    name: String,
    phone: String,
    capCount: Int,
    label: String,
    note: String,
    depositKobo: Long = 0,
    chargeKobo: Long = 0,
): DropOff = write {
    val customerName = name.trim()
    // a blank or whitespace-only name writes nothing, so callers must check for empty ids before
    // using them.
    if (customerName.isEmpty()) return@write DropOff("", "")
    // one timestamp is shared by every row and log entry of this drop-off.
    val t = System.currentTimeMillis()

    // resolve the customer : reuse a name match, otherwise add them
    var customer = db.customers().findByName(customerName)
    val customerId: String
    if (customer == null) {
        customerId = UUID.randomUUID().toString()
        customer = CustomerEntity(customerId, customerName, phone.trim(), "", 0, t, t)
        db.customers().upsert(customer)
        // the customer count only goes up here ; a matched customer leaves it as is.
        db.summary().adjustCounts(1, 0, 0)
        queue("customer", customerId, customerPayload(customer))
        logAction(customerId, null, "Customer added", customer.name, t)
    } else {
        customerId = customer.id
        // a walk-in matched to someone who had dropped off before gets their number now ;
        // a customer who was away from the counter is back.
        val fresherPhone = if (phone.isNotBlank()) phone.trim() else customer.phone
        // nothing is written or queued when the number is unchanged and the customer is already
        // active.
        if (fresherPhone != customer.phone || !customer.active) {
            val updated = customer.copy(
                phone = fresherPhone,
                active = true,
                updatedAt = t,
            )
            db.customers().upsert(updated)
            queue("customer", updated.id, customerPayload(updated))
            if (!customer.active) logAction(customer.id, null, "Reactivated", updated.name, t)
        }
    }

    // one order for the whole drop-off, carrying the planned cap count and the service label
    val taken = capCount.coerceIn(1, 40)
    // an empty label falls back to the count, e.g. 3 gives "3 caps".
    val serviceLabel = label.trim().ifEmpty { if (taken == 1) "1 cap" else "$taken caps" }
    val orderId = UUID.randomUUID().toString()
    val order = OrderEntity(
        id = orderId,
        customerId = customerId,
        customerName = customerName,
        label = serviceLabel,
        note = note.trim(),
        status = "in_shop",
        createdAt = t,
        t,
        capCount = taken,
    )
    db.orders().upsert(order)
    queue("order", orderId, orderPayload(order))
    db.summary().adjustCounts(0, 1, 0)

    // one container cap for the drop-off
    val capId = UUID.randomUUID().toString()
    val cap = CapEntity(id = capId, orderId = orderId, customerId = customerId, label = serviceLabel, 0, t, t)
    db.caps().upsert(cap)
    queue("cap", capId, capPayload(cap))

    // money at the counter : the service charge and any deposit
    if (chargeKobo > 0) insertMoney(customerId, orderId, "charge", chargeKobo, "Service charge", t)
    if (depositKobo > 0) insertMoney(customerId, orderId, "deposit", depositKobo, "Deposit", t)
    DropOff(orderId, capId)
}
