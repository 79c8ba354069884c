/*
 * Drives the account and device screens by turning each user action into a coroutine in
 * viewModelScope that calls the shared AppContainer and publishes the outcome through StateFlows.
 * Most actions follow the same order: they set busy, clear notice and await the container. They
 * then either write an error string to notice, or write a success message, enqueue an immediate
 * CapSync run and re-read the license into gate. Navigation is left to caller-supplied callbacks,
 * which run only on the matching result. Backup export and import report through the application's
 * flash instead of notice, while update checking and download hand their results to callbacks.
 */
package ng.com.cannysoft.capstore.ui

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ng.com.cannysoft.capstore.AppContainer
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.Gate
import ng.com.cannysoft.capstore.data.AppRelease
import ng.com.cannysoft.capstore.data.CapSync
import ng.com.cannysoft.capstore.data.UnusedLicenseOption

/**
 * Holds the license gate and everything the sign-in / device-record
 * screens need: activation, sign-up, sign-in, password reset, backups
 * and app updates.
 *
 * Failures surface as the user's [notice]; success callbacks let the UI
 * navigate instead.
 */
class SessionViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the running Application to be CapStoreApp; any other Application class
     * makes construction throw ClassCastException.
     */
    private val container = (app as CapStoreApp).container

    /**
     * Starts as Gate.Loading and changes only when refresh, or a successful activate, sign-up or
     * login, stores the result of refreshLicense.
     */
    val gate = MutableStateFlow<Gate>(Gate.Loading)
    /**
     * One flag shared by every action that sets it, so overlapping actions all write to the same
     * value.
     */
    val busy = MutableStateFlow(false)
    /**
     * Null means there is nothing to show; each action that uses it clears it at start, and
     * consumeNotice clears it after display.
     */
    val notice = MutableStateFlow<String?>(null)
    /** Unused licences returned after sign-in; the UI shows a picker. */
    val unusedLicenses = MutableStateFlow<List<UnusedLicenseOption>>(emptyList())
    /** Purchase URL supplied with the picker choices. */
    val buyUrlHint = MutableStateFlow("")

    /** Re-resolve the gate with a license re-check. */
    fun refresh() {
        // Unlike the other actions, this touches neither busy nor notice; only gate changes once
        // the re-check returns.
        viewModelScope.launch { gate.value = container.refreshLicense() }
    }

    /** Activate with an existing licence token. */
    fun activate(
        email: String,
        password: String,
        token: String,
        /** Navigate to set-password. */
        onMustChangePassword: () -> Unit = {},
    ) {
        viewModelScope.launch {
            busy.value = true
            notice.value = null
            // Exactly one branch runs; on MustChangePassword neither gate nor notice changes, and
            // the caller's callback takes over.
            when (val r = container.activate(email, password, token)) {
                is AppContainer.ActivateResult.Success -> {
                    // Queues an immediate CapSync run before the license re-check, which is
                    // awaited before busy is cleared below.
                    CapSync.enqueue(getApplication(), force = true)
                    notice.value = "Your device is active."
                    gate.value = container.refreshLicense()
                }
                is AppContainer.ActivateResult.MustChangePassword -> onMustChangePassword()
                is AppContainer.ActivateResult.Failed -> notice.value = r.message
            }
            busy.value = false
        }
    }

    /** Sign up; on success the device is activated and the gate re-resolved. */
    fun signUp(email: String, password: String) {
        viewModelScope.launch {
            busy.value = true
            notice.value = null
            // A null result means success and a non-null one is the error message to show;
            // setPassword, requestReset and resetPassword follow the same convention here.
            val result = container.signUp(email, password)
            // busy is cleared before the success branch, so the awaited refreshLicense below runs
            // with busy already false.
            busy.value = false
            if (result != null) notice.value = result
            else {
                CapSync.enqueue(getApplication(), force = true)
                notice.value = "Your device is active."
                gate.value = container.refreshLicense()
            }
        }
    }

    /** Sign in. [onChooseLicense] navigates to the picker when unused licences are offered. */
    fun login(
        email: String, password: String,
        onChooseLicense: () -> Unit,
        /** Navigate to set-password. */
        onMustChangePassword: () -> Unit = {},
    ) {
        viewModelScope.launch {
            busy.value = true
            notice.value = null
            // Clears choices from any earlier attempt so the picker never holds a stale list when
            // this login fails or signs in directly.
            unusedLicenses.value = emptyList()
            when (val r = container.login(email, password)) {
                is AppContainer.LoginResult.SignedIn -> {
                    CapSync.enqueue(getApplication(), force = true)
                    notice.value = "Signed in."
                    gate.value = container.refreshLicense()
                }
                is AppContainer.LoginResult.MustChangePassword -> onMustChangePassword()
                is AppContainer.LoginResult.ChooseLicense -> {
                    // Both picker fields are filled before onChooseLicense runs, so the
                    // destination screen can read them immediately.
                    unusedLicenses.value = r.unusedLicenses
                    buyUrlHint.value = r.buyUrl
                    onChooseLicense()
                }
                is AppContainer.LoginResult.Failed -> notice.value = r.message
            }
            busy.value = false
        }
    }

    /**
     * Replace [currentPassword] with [newPassword], then call [onUpdated]
     * so the caller can continue signing in.
     */
    fun setPassword(
        email: String, currentPassword: String, newPassword: String,
        onUpdated: () -> Unit,
    ) {
        viewModelScope.launch {
            busy.value = true
            notice.value = null
            val r = container.setPassword(email, currentPassword, newPassword)
            busy.value = false
            if (r != null) notice.value = r
            else {
                notice.value = "Password updated. Continue with your new password."
                onUpdated()
            }
        }
    }

    /**
     * Resets the picker state that login fills; afterwards unusedLicenses is empty and buyUrlHint
     * blank, matching their initial values.
     */
    fun clearLicenseChoices() {
        unusedLicenses.value = emptyList()
        buyUrlHint.value = ""
    }

    /** Request a password reset code. */
    fun sendReset(email: String, onSent: () -> Unit) {
        viewModelScope.launch {
            busy.value = true
            notice.value = null
            val r = container.requestReset(email)
            busy.value = false
            if (r != null) notice.value = r else {
                notice.value = "Reset code sent."
                onSent()
            }
        }
    }

    /** Reset the password using the reset code. */
    fun resetPassword(email: String, code: String, password: String, onReset: () -> Unit) {
        viewModelScope.launch {
            busy.value = true
            notice.value = null
            val r = container.resetPassword(email, code, password)
            busy.value = false
            if (r != null) notice.value = r
            else {
                notice.value = "Password updated. Sign in with the new password."
                onReset()
            }
        }
    }

    /**
     * Export every local record as a portable backup to [uri] (a file the
     * user chose with the system "save" dialog).
     */
    fun exportRecords(uri: Uri) {
        viewModelScope.launch {
            val app = getApplication<CapStoreApp>()
            try {
                // A null stream from the resolver is turned into an exception by error, so it
                // reaches the catch below and gets the same failure flash.
                val stream = app.contentResolver.openOutputStream(uri) ?: error("closed")
                // use closes the stream whether exportBackup returns or throws.
                stream.use { container.repository.exportBackup(it) }
                app.flash("Records exported.")
            } catch (e: Exception) {
                app.flash("The records could not be exported.")
            }
        }
    }

    /**
     * Restore records from a backup [uri]. With [replace] the current records
     * are replaced; otherwise this merges, skipping duplicates.
     */
    fun importRecords(uri: Uri, replace: Boolean) {
        viewModelScope.launch {
            val app = getApplication<CapStoreApp>()
            try {
                val stream = app.contentResolver.openInputStream(uri) ?: error("closed")
                stream.use { container.repository.importBackup(it, replace) }
                // The flash text depends on replace: true reports a replacement, false reports a
                // merge.
                app.flash(if (replace) "Records replaced." else "Records merged. Duplicates were skipped.")
            } catch (e: Exception) {
                app.flash("That file could not be imported.")
            }
        }
    }

    /**
     * Check whether a newer version is available. [onReady] is invoked with
     * an up-to-date notice (no update / check error) and a null release, or
     * a null notice and the release to install.
     */
    fun checkUpdate(onReady: (notice: String?, release: AppRelease?) -> Unit) {
        viewModelScope.launch {
            busy.value = true
            notice.value = null
            try {
                val release = container.checkForUpdate()
                // An update is offered only when versionCode is above 8 and apkUrl is not blank;
                // for example, versionCode 9 with an empty apkUrl still yields the up-to-date
                // notice.
                if (release.versionCode <= 8 || release.apkUrl.isBlank()) {
                    onReady("You already have the latest version.", null)
                } else {
                    onReady(null, release)
                }
            } catch (e: Exception) {
                // Any exception from checkForUpdate becomes this retry notice, so onReady is
                // called exactly once per check.
                onReady("Could not check for an update. Try again.", null)
            } finally {
                // finally clears busy whether onReady was reached through the result or through
                // the catch.
                busy.value = false
            }
        }
    }

    /**
     * Download [release]'s APK and report progress. [onProgress] is invoked
     * on the main thread with the bytes read so far and the total. On
     * success [onDone] receives the downloaded file; on failure it receives
     * a null file and an error message.
     */
    fun downloadUpdate(
        release: AppRelease,
        onProgress: (read: Long, total: Long) -> Unit,
        onDone: (file: File?, notice: String?) -> Unit,
    ) {
        viewModelScope.launch {
            busy.value = true
            notice.value = null
            // Progress is reported off the main thread; post it to the main thread.
            val mainHandler = Handler(Looper.getMainLooper())
            try {
                // The download runs on the IO dispatcher; the coroutine then resumes on
                // viewModelScope's main dispatcher, so onDone is called on the main thread.
                val file = withContext(Dispatchers.IO) {
                    // Each progress report is posted to the main looper instead of calling
                    // onProgress directly from the IO thread; an unknown total is passed as 0.
                    container.downloadUpdate(release) { read, total ->
                        mainHandler.post { onProgress(read, total ?: 0L) }
                    }
                }
                onDone(file, null)
            } catch (e: Exception) {
                onDone(null, "The update could not be downloaded. Try again.")
            } finally {
                busy.value = false
            }
        }
    }

    /**
     * Returns notice to null, the same state each action starts from.
     */
    fun consumeNotice() { notice.value = null }

    /**
     * Gives callers direct access to the shared AppContainer that this view model uses.
     */
    fun container(): AppContainer = container
}

/** Returns the current value of this flow, which may be null. */
fun StateFlow<String?>.valueOrNull(): String? = value
