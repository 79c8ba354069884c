/*
 * Tells the app which screen follows a successful sign-in; an exhaustive `when` over these
 * subclasses has to change whenever one is added.
 */
package ng.com.cannysoft.capstore.data

/**
 * Outcome of a successful authentication, telling the app where to go next.
 */
sealed class LoginOutcome {
    /** Signed in with no active license — choose one to activate, or buy one. */
    data class ChooseLicense(
        val unusedLicenses: List<UnusedLicenseOption>,
        val buyUrl: String,
    ) : LoginOutcome()

    /**
     * A normal sign-in, carrying the resulting AuthResult.
     */
    data class SignedIn(val auth: AuthResult) : LoginOutcome()

    /** The password has to be changed before continuing. */
    data object MustChangePassword : LoginOutcome()
}
