/*
 * The four screen states the session exposes; Ready carries a read-only flag and email, and Locked
 * carries a reason.
 */
package ng.com.cannysoft.capstore

/** What the app shows: nothing yet while loading, the activation screen, the app (possibly read-only), or locked. */
sealed interface Gate {
    data object Loading : Gate
    data object Activate : Gate
    data class Ready(val readOnly: Boolean, val email: String) : Gate
    data class Locked(val reason: String) : Gate
}
