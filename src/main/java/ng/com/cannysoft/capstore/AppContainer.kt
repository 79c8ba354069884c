/*
 * Holds the app's shared services and runs the licence lifecycle of this install. start links a
 * ledger repository to the encrypted database and gives it canWrite, which allows writes only
 * while the stored licence is active. refreshLicense turns the stored licence row and the trial
 * metadata into the gate the app opens on. activate, signUp and login call the server and save the
 * returned session through storeSession, and heartbeats renew or expire the stored lease. A 403
 * from the server writes the revoked flag, deletes the database and wipes the vault keys; later,
 * reopenFresh wipes and rebuilds the state for a new activation.
 */
package ng.com.cannysoft.capstore

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.cannysoft.capstore.data.ActivateOutcome
import ng.com.cannysoft.capstore.data.ApiClient
import ng.com.cannysoft.capstore.data.ApiException
import ng.com.cannysoft.capstore.data.AppDatabase
import ng.com.cannysoft.capstore.data.AppRelease
import ng.com.cannysoft.capstore.data.AuthResult
import ng.com.cannysoft.capstore.data.LedgerRepository
import ng.com.cannysoft.capstore.data.LicenseEntity
import ng.com.cannysoft.capstore.data.LoginOutcome
import ng.com.cannysoft.capstore.data.UnusedLicenseOption
import ng.com.cannysoft.capstore.security.KeystoreVault
import ng.com.cannysoft.capstore.security.StatusFlags
import ng.com.cannysoft.capstore.security.devicePublicId
import ng.com.cannysoft.capstore.security.isRooted
import ng.com.cannysoft.capstore.security.renewedLease
import ng.com.cannysoft.capstore.security.signatureMatches

/**
 * Hand-rolled dependency container holding the app's shared services and
 * licence state.
 */
class AppContainer(val app: Context) {

    /**
     * Persistent status flags: isRevoked is checked before almost every database or network step,
     * and clear is called whenever a session or renewal is stored.
     */
    val flags = StatusFlags(app)
    /**
     * Supplies the database passphrase and is wiped on revoke and in reopenFresh, so the next
     * database() call asks it for a passphrase again.
     */
    val vault = KeystoreVault(app)
    /**
     * One client shared by all the account, licence, heartbeat and update calls below.
     */
    val api = ApiClient(System.getProperty("capstore.api.url", "https://api.example/apps/shop/api/v1"))

    /** Result of the signature check, fixed for the life of the process. */
    val signatureOk = signatureMatches(app)

    /**
     * Cached database handle. It is set to null before the file is deleted, so database() opens a
     * new one instead of reusing a closed handle.
     */
    private var databaseRef: AppDatabase? = null

    /**
     * Checks the lateinit state without reading it, because reading repository before start or
     * reopenFresh has assigned it would throw.
     */
    fun hasRepository(): Boolean = ::repository.isInitialized
    lateinit var repository: LedgerRepository

    /**
     * Does nothing when the signature check failed or the device is revoked, which leaves
     * repository unassigned; callers find this through hasRepository. The repository receives
     * canWrite as a suspend lambda, which it uses to decide on writes.
     */
    fun start() {
        if (!signatureOk || flags.isRevoked()) return
        repository = LedgerRepository(database(), app) { canWrite() }
    }

    /**
     * Synchronized so that concurrent callers share one open database instead of opening it twice.
     * Throws once the device is flagged revoked.
     */
    @Synchronized
    fun database(): AppDatabase {
        if (flags.isRevoked()) throw IllegalStateException("This device is revoked")
        // Reuses the cached handle only while it is still open. A closed handle falls through to a
        // fresh open with the vault passphrase.
        databaseRef?.takeIf { it.isOpen }?.let { return it }
        val db = AppDatabase.open(app, vault.getOrCreatePassphrase())
        databaseRef = db
        return db
    }

    /** Whether the install may write: only while the stored licence is active. */
    suspend fun canWrite(): Boolean {
        // The in-memory checks run first and the repository check comes before the read, so no
        // database access happens before the repository exists.
        if (!signatureOk || flags.isRevoked() || !hasRepository()) return false
        val licence = repository.license() ?: return false
        // Only the exact string active allows writes; every other status denies them.
        return licence.status == "active"
    }

    // ---- Boot / gate ---------------------------------------------------

    /** Re-evaluate the local licence and decide which screen the app opens on. */
    suspend fun refreshLicense(): Gate {
        if (!signatureOk) return Gate.Locked("modified")
        if (flags.isRevoked()) return Gate.Locked("revoked")

        // start is retried lazily here. When it still leaves no repository, the install is gated
        // as revoked.
        if (!hasRepository()) start()
        if (!hasRepository()) return Gate.Locked("revoked")

        // No stored licence row means the install was never activated or was wiped, so the
        // activation screen is shown.
        val licence = repository.license() ?: return Gate.Activate

        if (licence.status == "revoked") {
            return Gate.Locked("revoked")
        }
        // An expired status, or a trial past its date, locks the app. The status is saved only
        // when it changes, so repeated refreshes do not rewrite the row.
        if (licence.status == "expired" || trialLicenceEnded()) {
            if (licence.status != "expired") {
                repository.saveLicense(licence.copy(status = "expired"))
            }
            return Gate.Locked("expired")
        }
        // Any status other than revoked or expired that reaches this point is stored as active,
        // because the row passed every check above.
        if (licence.status != "active") {
            repository.saveLicense(licence.copy(status = "active"))
        }
        return Gate.Ready(false, licence.email)
    }

    /** True only for a trial whose access period has run out. */
    private suspend fun trialLicenceEnded(): Boolean {
        // Licences that are not trials, including rows with no license_kind meta at all, never end
        // here; they depend on their stored status only.
        if ((repository.meta("license_kind") ?: "") != "trial") return false
        // An expiry that is missing or cannot be parsed falls back to 0, which the next check
        // treats as ended.
        val expires = repository.meta("license_expires")?.toLongOrNull() ?: 0L
        // A trial with no expiry date cannot be trusted; lock it rather than
        // granting free indefinite access.
        if (expires <= 0L) return true
        // Compares wall-clock millis. For example, with expires at 1,000, a time of 1,001 ends the
        // trial while 1,000 does not.
        return System.currentTimeMillis() > expires
    }

    /**
     * Outcome of activate. Failed carries a message ready to show the user.
     */
    sealed class ActivateResult {
        data object Success : ActivateResult()
        data object MustChangePassword : ActivateResult()
        data class Failed(val message: String) : ActivateResult()
    }

    /** Activate this install with the account and the licence token. */
    suspend fun activate(
        email: String,
        password: String,
        token: String,
    ): ActivateResult = withContext(Dispatchers.IO) {
        try {
            if (!signatureOk) {
                return@withContext ActivateResult.Failed("This copy of Cap Store was modified.")
            }
            // A revoked or unstarted install is wiped and rebuilt before the server call, so that
            // storeSession has a repository to write to.
            if (flags.isRevoked() || !hasRepository()) reopenFresh()

            // The same rooted, deviceId and installKey values are sent to the server and stored in
            // the licence row, so the local record matches what the server activated.
            val rooted = isRooted()
            val deviceId = devicePublicId(app)
            val installKey = KeystoreVault.installKey()

            when (val outcome = api.activate(email, password, token, deviceId, installKey, rooted)) {
                is ActivateOutcome.MustChangePassword ->
                    return@withContext ActivateResult.MustChangePassword
                is ActivateOutcome.Activated -> {
                    storeSession(
                        email = email,
                        result = outcome.auth,
                        deviceId = deviceId,
                        installKey = installKey,
                        rooted = rooted,
                    )
                    // No message is flashed when the server returns a licence that has already
                    // expired; the row is still stored, marked expired.
                    if (!outcome.auth.expired) {
                        (app as CapStoreApp).flash(
                            if (outcome.auth.mailed) {
                                "Licence and login details were emailed."
                            } else {
                                "This phone is active. The details could not be emailed."
                            },
                        )
                    }
                    ActivateResult.Success
                }
            }
        } catch (error: ApiException) {
            // Exceptions are caught from most to least specific. Server errors keep their message,
            // an IOException is taken to mean the device is offline, and anything else gets a
            // generic message.
            ActivateResult.Failed(error.message ?: "Activation could not be completed.")
        } catch (_: IOException) {
            ActivateResult.Failed("Connect to the internet to activate this device.")
        } catch (error: Exception) {
            ActivateResult.Failed(error.message ?: "Activation could not be completed.")
        }
    }

    /**
     * Create an account and store its session on this device. Returns an error
     * message, or null on success.
     */
    suspend fun signUp(email: String, password: String): String? = withContext(Dispatchers.IO) {
        // Same flow as activate but without a token: the install is rebuilt if needed before the
        // request, and null tells the caller it succeeded.
        try {
            if (!signatureOk) return@withContext "This copy of Cap Store was modified."
            if (flags.isRevoked() || !hasRepository()) reopenFresh()
            val rooted = isRooted()
            val deviceId = devicePublicId(app)
            val installKey = KeystoreVault.installKey()
            val result = api.signup(email, password, deviceId, installKey, rooted)
            storeSession(email, result, deviceId, installKey, rooted)
            if (!result.expired) {
                (app as CapStoreApp).flash(
                    if (result.mailed) "Licence and login details were emailed."
                    else "This phone is active. The details could not be emailed.",
                )
            }
            null
        } catch (error: ApiException) {
            error.message
        } catch (_: IOException) {
            "Connect to the internet to create an account."
        } catch (error: Exception) {
            error.message ?: "The account could not be created."
        }
    }

    sealed class LoginResult {
        data object SignedIn : LoginResult()
        data object MustChangePassword : LoginResult()
        data class ChooseLicense(
            val unusedLicenses: List<UnusedLicenseOption>,
            val buyUrl: String,
        ) : LoginResult()
        data class Failed(val message: String) : LoginResult()
    }

    /** Sign in to an existing account on this device. */
    suspend fun login(email: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        try {
            // Unlike activate and signUp, the local wipe waits until the server confirms a
            // sign-in. A wrong password, a required password change or a licence choice therefore
            // leaves the existing local data untouched.
            if (!signatureOk) return@withContext LoginResult.Failed("This copy of Cap Store was modified.")
            val rooted = isRooted()
            val deviceId = devicePublicId(app)
            val installKey = KeystoreVault.installKey()
            // ChooseLicense passes the account's unused licences and the buy link through to the
            // caller; nothing is stored locally in that case.
            when (val result = api.login(email, password, deviceId, installKey, rooted)) {
                is LoginOutcome.MustChangePassword -> LoginResult.MustChangePassword
                is LoginOutcome.ChooseLicense -> LoginResult.ChooseLicense(
                    result.unusedLicenses,
                    result.buyUrl,
                )
                is LoginOutcome.SignedIn -> {
                    if (flags.isRevoked() || !hasRepository()) reopenFresh()
                    storeSession(email, result.auth, deviceId, installKey, rooted)
                    LoginResult.SignedIn
                }
            }
        } catch (error: ApiException) {
            LoginResult.Failed(error.message ?: "Sign-in could not be completed.")
        } catch (_: IOException) {
            LoginResult.Failed("Connect to the internet to sign in.")
        } catch (error: Exception) {
            LoginResult.Failed(error.message ?: "Sign-in could not be completed.")
        }
    }

    /**
     * The password helpers below return null on success or a message for the user. They change no
     * local state and send this device's public id with each request.
     */
    suspend fun setPassword(
        email: String,
        currentPassword: String,
        newPassword: String,
    ): String? = withContext(Dispatchers.IO) {
        try {
            api.setPassword(email, currentPassword, newPassword, devicePublicId(app))
            null
        } catch (error: ApiException) {
            error.message
        } catch (_: IOException) {
            "Connect to the internet to update this password."
        } catch (error: Exception) {
            error.message ?: "The password could not be updated."
        }
    }

    /**
     * Only asks the server to send the reset email. resetPassword then takes the code together
     * with the new password.
     */
    suspend fun requestReset(email: String): String? = withContext(Dispatchers.IO) {
        try {
            api.requestReset(email, devicePublicId(app))
            null
        } catch (error: ApiException) {
            error.message
        } catch (_: IOException) {
            "Connect to the internet to send the reset email."
        } catch (error: Exception) {
            error.message ?: "The reset email could not be sent."
        }
    }

    suspend fun resetPassword(
        email: String,
        code: String,
        password: String,
    ): String? = withContext(Dispatchers.IO) {
        try {
            api.resetPassword(email, code, password, devicePublicId(app))
            null
        } catch (error: ApiException) {
            error.message
        } catch (_: IOException) {
            "Connect to the internet to reset this password."
        } catch (error: Exception) {
            error.message ?: "The password could not be reset."
        }
    }

    /**
     * Overwrites the local licence row with a new session, so it requires repository to be
     * assigned. The lease start fields are left at zero; applyRenewal later derives them through
     * renewedLease.
     */
    private suspend fun storeSession(
        email: String,
        result: AuthResult,
        deviceId: String,
        installKey: String,
        rooted: Boolean,
    ) {
        // Both clocks are recorded. elapsedRealtime counts from boot and does not change when the
        // wall clock is set.
        val now = System.currentTimeMillis()
        val elapsedNow = SystemClock.elapsedRealtime()
        repository.saveLicense(
            LicenseEntity(
                accountId = result.accountId,
                email = email.trim(),
                deviceId = deviceId,
                installKey = installKey,
                sessionToken = result.sessionToken,
                generation = result.generation,
                leaseDurationMs = result.leaseDurationMs,
                issuedTrustedMs = 0L,
                trustedElapsedMs = 0L,
                wallHighWaterMs = now,
                lastElapsedRealtime = elapsedNow,
                status = if (result.expired) "expired" else "active",
                rooted = rooted,
            ),
        )
        // Metadata is written after the row and the flags are cleared last, so a failure while
        // saving leaves any revoked flag in place.
        rememberLicense(result)
        flags.clear()
    }

    /**
     * Returns without doing anything when there is no repository. A blank kind, hint or key does
     * not overwrite the stored value, but the expiry is always written: a trial result with expiry
     * 0 stores 0, which trialLicenceEnded treats as ended.
     */
    private suspend fun rememberLicense(result: AuthResult) {
        if (!hasRepository()) return
        if (result.licenseKind.isNotBlank()) {
            repository.putMeta("license_kind", result.licenseKind)
        }
        repository.putMeta("license_expires", result.licenseExpiresAt.toString())
        if (result.licenseKeyHint.isNotBlank()) {
            repository.putMeta("license_hint", result.licenseKeyHint)
        }
        if (result.licenseKey.isNotBlank()) {
            // Keep this device's copy of the licence key.
            repository.putMeta("license_key", result.licenseKey)
        }
    }

    // ---- Updates -------------------------------------------------------

    suspend fun checkForUpdate(): AppRelease = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, and any error propagates to the caller.
        api.appRelease()
    }

    suspend fun downloadUpdate(
        release: AppRelease,
        onProgress: (Long, Long?) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // Rejects a blank link with IllegalStateException before any file is created.
        if (release.apkUrl.isBlank()) error("Update download link is missing.")
        val updateDir = File(app.cacheDir, "updates").apply { mkdirs() }
        // The file is named by versionCode, so downloading the same release again writes to the
        // same file in the cache.
        val output = File(updateDir, "capstore-${release.versionCode}.apk")
        api.downloadApk(release.apkUrl, output, onProgress)
        output
    }

    /** Ask the server to confirm this device right now. */
    suspend fun confirmOnline(): String? = withContext(Dispatchers.IO) {
        // Returns null on success or a message for the user, whereas heartbeatIfActivated throws
        // its errors.
        try {
            if (!hasRepository()) return@withContext "This device is not activated."
            val licence = repository.license() ?: return@withContext "This device is not activated."
            val rooted = isRooted()
            val result = api.heartbeat(licence, rooted)
            applyRenewal(licence, result, rooted)
            null
        } catch (error: ApiException) {
            // Only a 403 revokes the device. Other server errors just report their message and
            // leave the licence stored.
            if (error.code == 403) markRevoked()
            error.message
        } catch (_: IOException) {
            "Still offline. Connect and try again."
        } catch (error: Exception) {
            error.message ?: "This device could not be confirmed."
        }
    }

    /**
     * Heartbeat in the background. Returns false when this device is not
     * activated and true once the renewal is stored. Errors are rethrown; a 403
     * revokes this device first.
     */
    suspend fun heartbeatIfActivated(): Boolean = withContext(Dispatchers.IO) {
        // Not being activated gives a normal false result, so a background caller can tell it
        // apart from a failed request, which throws.
        if (!hasRepository()) return@withContext false
        val licence = repository.license() ?: return@withContext false
        val rooted = isRooted()
        val result = try {
            api.heartbeat(licence, rooted)
        } catch (error: ApiException) {
            // A 403 revokes the device before the error is rethrown; every other server error is
            // rethrown unchanged.
            if (error.code == 403) {
                markRevoked()
                throw error
            }
            throw error
        }
        applyRenewal(licence, result, rooted)
        true
    }

    /**
     * Lock this install for good: the revoked flag is written, the database is
     * deleted and the vault keys are wiped.
     */
    suspend fun markRevoked() {
        // The flag is written first, so canWrite, database and refreshLicense see the revoked
        // state even if a later step fails.
        flags.write("revoked")
        // Errors from close are swallowed so that the deletion still runs.
        runCatching { databaseRef?.close() }
        databaseRef = null
        app.deleteDatabase(DB_FILE)
        vault.wipe()
    }

    /**
     * Wipe the local database and keys and open a fresh repository, so the
     * install can be activated again.
     */
    @Synchronized
    private fun reopenFresh() {
        // Same wipe as markRevoked, but the flags are cleared before database() is called, since
        // it would otherwise throw on a revoked device. A new repository then replaces the old
        // one.
        runCatching { databaseRef?.close() }
        databaseRef = null
        app.deleteDatabase(DB_FILE)
        vault.wipe()
        flags.clear()
        repository = LedgerRepository(database(), app) { canWrite() }
    }

    /** Store the licence state returned by a heartbeat. */
    private suspend fun applyRenewal(row: LicenseEntity, result: AuthResult, rooted: Boolean) {
        // A blank account id from the server keeps the stored one.
        val renewedAccount = result.accountId.ifBlank { row.accountId }
        // An expired renewal keeps the old lease timing and does not clear the flags.
        if (result.expired) {
            // The lease has lapsed: store the new session and mark the licence expired.
            repository.saveLicense(
                row.copy(
                    accountId = renewedAccount,
                    sessionToken = result.sessionToken,
                    generation = result.generation,
                    status = "expired",
                    rooted = rooted,
                ),
            )
            rememberLicense(result)
            return
        }
        val now = System.currentTimeMillis()
        val elapsedNow = SystemClock.elapsedRealtime()
        // renewedLease receives the row as a snapshot, both current clocks and the server's lease
        // duration. fromSnapshot maps its result back onto the row before the session fields are
        // laid over it.
        val renewed = renewedLease(repository.toSnapshot(row), now, elapsedNow, result.leaseDurationMs)
        repository.saveLicense(
            row.fromSnapshot(renewed).copy(
                accountId = renewedAccount,
                sessionToken = result.sessionToken,
                generation = result.generation,
                status = "active",
                rooted = rooted,
            ),
        )
        rememberLicense(result)
        flags.clear()
    }

    private companion object {
        /**
         * The name passed to deleteDatabase. It must match the file that AppDatabase.open creates,
         * or the wipe leaves the old data in place.
         */
        const val DB_FILE = "capstore.db"
    }
}
