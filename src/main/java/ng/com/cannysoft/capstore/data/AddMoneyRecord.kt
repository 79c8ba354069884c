/*
 * Records a money entry with a trimmed note and the current time; zero or negative amounts return
 * early with nothing written.
 */
package ng.com.cannysoft.capstore.data

internal suspend fun LedgerRepository.addMoneyRecord(
    amountKobo: Long,
    customerId: String?,
    orderId: String?,
    type: String,
    note: String,
) {
        if (amountKobo <= 0L) return
        insertMoney(
            customerId = customerId,
            orderId = orderId,
            type = type,
            amountKobo = amountKobo,
            note = note.trim(),
            now = System.currentTimeMillis(),
        )
    
}
