/*
 * Lease state passed between calls; all times are in milliseconds, and status is one of the
 * STATUS_ strings.
 */
package ng.com.cannysoft.capstore.security

data class LeaseSnapshot(
    val trustedElapsedMs: Long,
    val issuedTrustedMs: Long,
    val leaseDurationMs: Long,
    val wallHighWaterMs: Long,
    val lastElapsedRealtime: Long,
    val status: String
)
