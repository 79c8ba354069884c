package ng.com.cannysoft.capstore.data

/**
 * An order id paired with the cap id assigned to it.
 */
data class DropOff(val orderId: String, val capId: String)
