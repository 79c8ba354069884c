/*
 * The two ways an activation call can succeed, returned to its caller.
 */
package ng.com.cannysoft.capstore.data

/** Either a full activation or a required password change. */
sealed class ActivateOutcome {
    data class Activated(val auth: AuthResult) : ActivateOutcome()
    data object MustChangePassword : ActivateOutcome()
}
