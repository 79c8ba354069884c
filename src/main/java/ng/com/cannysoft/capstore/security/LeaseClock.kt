/*
 * Tracks a lease against a monotonic trusted time that ignores wall-clock edits. tickLease adds
 * the time since the last tick, preferring the since-boot counter and falling back to wall-clock
 * gain when that counter resets. A wall-time high-water mark catches clocks set backwards. Both
 * functions are pure, so each returned snapshot must be stored and passed to the next call.
 */
package ng.com.cannysoft.capstore.security

const val STATUS_ACTIVE = "active"
const val STATUS_READONLY = "readonly"
const val STATUS_EXPIRED = "expired"
const val STATUS_TAMPERED = "tampered"
const val STATUS_REVOKED = "revoked"


const val DEFAULT_LEASE_MS = 14L * 24 * 60 * 60 * 1000  // 14 days
const val ROOTED_LEASE_MS = 3L * 24 * 60 * 60 * 1000   // 3 days

/**
 * Advance the trusted clock and recompute lease status.
 *
 * @param nowWall     current wall-clock time in milliseconds
 * @param nowElapsed  current milliseconds since boot
 * @param skewMs      tolerated backwards wall-clock skew before calling tamper
 */
fun tickLease(
    snapshot: LeaseSnapshot, nowWall: Long, nowElapsed: Long, skewMs: Long = 2 * 60 * 1000
): LeaseSnapshot {
    // Readonly is not terminal here, so its clocks keep advancing.
    if (snapshot.status == STATUS_REVOKED || snapshot.status == STATUS_TAMPERED || snapshot.status == STATUS_EXPIRED) return snapshot
    // With the default 2-minute skew, a wall time 3 minutes below the mark means tampered, while 1
    // minute below passes.
    if (nowWall + skewMs < snapshot.wallHighWaterMs) // clock moved back beyond tolerance
        return snapshot.copy(status = STATUS_TAMPERED)

    var trusted = snapshot.trustedElapsedMs
    // If the since-boot counter went backwards and wall time did not advance, this tick adds
    // nothing.
    when {
        nowElapsed >= snapshot.lastElapsedRealtime -> trusted += nowElapsed - snapshot.lastElapsedRealtime
        nowWall > snapshot.wallHighWaterMs -> trusted += nowWall - snapshot.wallHighWaterMs // reboot: wall-clock fallback
    }

    val high = maxOf(snapshot.wallHighWaterMs, nowWall)
    // Example: issued at trusted time 0 with DEFAULT_LEASE_MS, the lease turns readonly once
    // trusted reaches 1,209,600,000 ms.
    val status = when {
        snapshot.status == STATUS_READONLY -> STATUS_READONLY // only renewal clears this
        (trusted - snapshot.issuedTrustedMs) >= snapshot.leaseDurationMs -> STATUS_READONLY
        else -> STATUS_ACTIVE
    }
    return snapshot.copy(
        trustedElapsedMs = trusted,
        wallHighWaterMs = high,
        lastElapsedRealtime = nowElapsed,
        status = status
    )
}

/** Restarts the lease from the current trusted time with the given duration. */
fun renewedLease(current: LeaseSnapshot, nowWall: Long, nowElapsed: Long, leaseDurationMs: Long)= current.copy(
        issuedTrustedMs = current.trustedElapsedMs,
        leaseDurationMs = leaseDurationMs,
        status = STATUS_ACTIVE,
        wallHighWaterMs = nowWall,
        lastElapsedRealtime = nowElapsed)
