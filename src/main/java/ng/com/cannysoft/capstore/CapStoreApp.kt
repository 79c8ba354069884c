/*
 * Application class that builds and starts the shared AppContainer when the process starts,
 * cancels two named WorkManager jobs, and holds a buffered stream of user messages.
 */
package ng.com.cannysoft.capstore

import kotlinx.coroutines.flow.MutableSharedFlow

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
