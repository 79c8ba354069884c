/*
 * Immutable value for one timestamped shop record; amountKobo and moneyId are optional and default
 * to null when omitted.
 */
package ng.com.cannysoft.capstore.data

data class ShopRecord(
    val id: String,
    val at: Long,
    val title: String,
    val detail: String,
    val tone: String,
    val amountKobo: Long? = null,
    val moneyId: String? = null,
)
