/*
 * Application class that builds and starts the shared AppContainer when the process starts,
 * cancels two named WorkManager jobs, and holds a buffered stream of user messages.
 */
package ng.com.cannysoft.capstore

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import ng.com.cannysoft.capstore.data.LicenseEntity
import ng.com.cannysoft.capstore.security.LeaseSnapshot

class CapStoreApp : android.app.Application() {
    lateinit var container: AppContainer
        private set

    /** User-facing message stream. */
    val flashes = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /**
     * The result of tryEmit is ignored, so a message is silently lost if the 16-slot buffer is
     * full.
     */
    fun flash(text: String) { flashes.tryEmit(text) }

    override fun onCreate() {
        super.onCreate()
        // The container must be set here before anything calls Context.container().
        container = AppContainer(this)
        container.start()
        // Cancel any previously scheduled sync workers.
        androidx.work.WorkManager.getInstance(this).cancelUniqueWork("capstore-sync")
        androidx.work.WorkManager.getInstance(this).cancelUniqueWork("capstore-kick")
    }
}

/*
 * Helpers that reach the app-wide container from any Context and rebuild a license row with the
 * time fields and status from a lease snapshot.
 */

/**
 * The cast only works if CapStoreApp is the registered application class, and it throws if called
 * before its onCreate has set the lateinit container.
 */
fun Context.container(): AppContainer = (applicationContext as CapStoreApp).container

/** Copies time-anchor fields from a [LeaseSnapshot] onto this row. */
fun LicenseEntity.fromSnapshot(snapshot: LeaseSnapshot): LicenseEntity = copy(
    leaseDurationMs = snapshot.leaseDurationMs,
    issuedTrustedMs = snapshot.issuedTrustedMs,
    trustedElapsedMs = snapshot.trustedElapsedMs,
    wallHighWaterMs = snapshot.wallHighWaterMs,
    lastElapsedRealtime = snapshot.lastElapsedRealtime,
    status = snapshot.status,
)
