package ng.com.cannysoft.capstore.data

/** Result of an authentication request. */
class AuthResult(
    val accountId: String,
    val sessionToken: String,
    val generation: Long,
    val leaseDurationMs: Long,
    val serverTime: Long,
    // License details, when the response carries them.
    val licenseKind: String = "",
    val licenseExpiresAt: Long = 0,
    val licenseKeyHint: String = "",
    val licenseKey: String = "",
    val expired: Boolean = false,
    val mailed: Boolean = false,
)
