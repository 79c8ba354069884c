package ng.com.cannysoft.capstore.data

import androidx.room.Embedded

/**
 * A customer together with their cap count and record count.
 */
data class InShopCustomer(@Embedded val customer: CustomerEntity, val caps: Int, val records: Int)
