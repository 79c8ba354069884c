/*
 * Exception subclass carrying only a message; it adds no fields or behaviour of its own.
 */
package ng.com.cannysoft.capstore.data

class ShopClosedException(message: String) : Exception(message)
