/*
 * Immutable value pairing a customer with caps, records and an order id.
 */
package ng.com.cannysoft.capstore.ui

import ng.com.cannysoft.capstore.data.CustomerEntity

data class CollectHit(
    val customer: CustomerEntity,
    val caps: Int,
    val records: Int,
    val orderId: String,
)
