/*
 * Creates a customer with a random UUID, trimmed fields and a zero balance, saves it, adds one to
 * the customer count, queues it for sync, logs the action and returns the new id.
 */
package ng.com.cannysoft.capstore.data

import java.util.UUID

internal suspend fun LedgerRepository.addCustomerRecord(
    name: String,
    phone: String,
    note: String,
): String {
        val id = UUID.randomUUID().toString()
        // One timestamp feeds createdAt, updatedAt and the log entry, so all three match.
        val now = System.currentTimeMillis()
        val customer = CustomerEntity(
            id = id,
            name = name.trim(),
            phone = phone.trim(),
            note = note.trim(),
            balanceKobo = 0L,
            createdAt = now,
            updatedAt = now,
        )
        db.customers().upsert(customer)
        db.summary().adjustCounts(customers = 1, pending = 0, completed = 0)
        queue("customer", id, customerPayload(customer))
        logAction(id, null, "Customer added", customer.name, now)
        return id
    
}
