package ng.com.cannysoft.capstore.data

/**
 * A customer row. balanceKobo is the customer's running balance in kobo.
 */
data class CustomerEntity(
    val id: String,
    val name: String,
    val phone: String,
    val note: String,
    val balanceKobo: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
    val serverRev: Long = 0,
    val active: Boolean = true,
    val photoPath: String = "",
)
