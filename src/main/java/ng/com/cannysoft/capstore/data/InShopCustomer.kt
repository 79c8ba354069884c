package ng.com.cannysoft.capstore.data

/**
 * A customer together with their cap count and record count.
 */
data class InShopCustomer(val customer: CustomerEntity, val caps: Int, val records: Int)
