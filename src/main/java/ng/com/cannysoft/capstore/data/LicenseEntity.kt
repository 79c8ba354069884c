package ng.com.cannysoft.capstore.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The signed-in user's license state: the server baseline plus the local clock anchors.
 *
 * @param sessionToken bearer token for the signed-in session.
 * @param generation highest license generation seen.
 * @param leaseDurationMs lease span.
 * @param issuedTrustedMs trusted time of issue.
 * @param trustedElapsedMs trusted time remaining at `lastElapsedRealtime`.
 * @param wallHighWaterMs highest wall clock value observed.
 * @param lastElapsedRealtime SystemClock.elapsedRealtime at the last anchor.
 * @param status license status.
 * @param rooted whether the device was found to be rooted.
 */
@Entity(tableName = "license")
data class LicenseEntity(
    @PrimaryKey val id: Int = 0,
    val accountId: String,
    val email: String,
    val deviceId: String,
    val installKey: String,
    val sessionToken: String,
    val generation: Long,
    val leaseDurationMs: Long,
    val issuedTrustedMs: Long,
    val trustedElapsedMs: Long,
    val wallHighWaterMs: Long,
    val lastElapsedRealtime: Long,
    val status: String,
    val rooted: Boolean,
)
