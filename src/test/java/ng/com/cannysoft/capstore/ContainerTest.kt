/*
 * Tests the app's container and its heartbeat and sync workers against an ApiServerStub on one
 * loopback port for the whole class. The companion writes a release directory and, in
 * @BeforeClass, sets capstore.api.url before Robolectric makes CapStoreApp, so the container reads
 * that URL. Each test starts its own server on that port and stops it afterwards. Tests that need
 * a signed-in shop call behindTheGate first, which gives the container a repository with an
 * always-open write gate and a saved licence. The refusals are checked against
 * LicenceServiceStub.MESSAGE and Gate.Locked("modified").
 */
package ng.com.cannysoft.capstore

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import apiserver.ApiServerStub
import apiserver.LicenceServiceStub
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import ng.com.cannysoft.capstore.data.ApiClient
import ng.com.cannysoft.capstore.data.HeartbeatWorker
import ng.com.cannysoft.capstore.data.LedgerRepository
import ng.com.cannysoft.capstore.data.LedgerSyncWorker
import ng.com.cannysoft.capstore.data.LicenseEntity
import ng.com.cannysoft.capstore.data.OutboxEntity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/** The container and the workers against the server stand-in at the URL the capstore.api.url setting names. */
@RunWith(AppTestRunner::class)
class ContainerTest {
    /**
     * This is a getter, not a stored value, because each test gets a new Application and so a new
     * container.
     */
    private val app get() = ApplicationProvider.getApplicationContext<CapStoreApp>()
    private val container get() = app.container
    private lateinit var server: ApiServerStub
    /**
     * The licence is built positionally. The email matches the one the account calls use.
     */
    private val licence = LicenseEntity(0, "acct", "a@b.c", "dev", "key", "session", 1, 60_000, 0, 0, 0, 0, "active", false)

    /**
     * Because the port is fixed for the class, stopServer must free it before the next test's
     * server binds it.
     */
    @Before fun startServer() { server = ApiServerStub(releaseDir, port) }
    @After fun stopServer() = server.stop()

    /** Behind the gate: the container gets a repository whose write gate the test opens, and a licence row. */
    private fun behindTheGate(): LedgerRepository = runBlocking {
        // Setting the repository directly skips activation and login. The gate lambda always
        // returns true, so every write goes through.
        container.repository = LedgerRepository(container.database(), app) { true }
        container.repository.saveLicense(licence)
        container.repository
    }

    /**
     * With no licence saved, the refresh is locked, every account call returns the same message,
     * and no repository is ever made.
     */
    @Test fun licenceCheckStaysInForce() = runBlocking {
        val modified = "This copy of Cap Store was modified."
        assertEquals(Gate.Locked("modified"), container.refreshLicense())
        assertEquals(AppContainer.ActivateResult.Failed(modified), container.activate("a@b.c", "pw", "KEY-1"))
        assertEquals(modified, container.signUp("a@b.c", "pw"))
        assertEquals(AppContainer.LoginResult.Failed(modified), container.login("a@b.c", "pw"))
        assertFalse(container.hasRepository())
    }

    @Test fun accountCallsShowTheServersRefusal() = runBlocking {
        assertEquals(LicenceServiceStub.MESSAGE, container.requestReset("a@b.c"))
        assertEquals(LicenceServiceStub.MESSAGE, container.resetPassword("a@b.c", "123456", "new-pw"))
        assertEquals(LicenceServiceStub.MESSAGE, container.setPassword("a@b.c", "pw", "new-pw"))
    }

    /**
     * The release fields come from the release.json written in the companion. The last progress
     * call must report the full size as both read and total. A null total is mapped to -1, so a
     * download without a known length fails here.
     */
    @Test fun updateIsCheckedAndDownloaded() = runBlocking {
        val release = container.checkForUpdate()
        assertEquals(9, release.versionCode)
        var last = 0L to 0L
        val file = container.downloadUpdate(release) { read, total -> last = read to (total ?: -1) }
        assertArrayEquals(apk, file.readBytes())
        assertEquals(apk.size.toLong() to apk.size.toLong(), last)
    }

    /**
     * A refused heartbeat is expected to return failure, set the revoked flag, delete the database
     * file and keep the gate locked.
     */
    @Test fun heartbeatRefusalRevokesTheDevice() = runBlocking {
        behindTheGate()
        assertTrue(app.getDatabasePath("capstore.db").exists())
        assertEquals(Result.failure(), TestListenableWorkerBuilder<HeartbeatWorker>(app).build().doWork())
        assertTrue(container.flags.isRevoked())
        assertFalse(app.getDatabasePath("capstore.db").exists())
        assertEquals(Gate.Locked("modified"), container.refreshLicense())
    }

    /**
     * The remote customer is pushed straight through a separate ApiClient before the worker runs.
     * It can reach the repository only through the worker's pull, while the local customer must
     * survive the push.
     */
    @Test fun syncPushesTheOutboxAndAppliesPulledChanges() = runBlocking {
        val repo = behindTheGate()
        val local = repo.addCustomer("Ada", "0803", "")
        val remote = """{"id": "r1", "name": "From another phone", "updatedAt": 5}"""
        ApiClient(server.baseUrl).sync(licence, 0, listOf(OutboxEntity(1, "customer", "r1", "upsert", remote, 5)))
        assertEquals(Result.success(), TestListenableWorkerBuilder<LedgerSyncWorker>(app).build().doWork())
        assertTrue(repo.outboxBatch(100).isEmpty())
        assertEquals("From another phone", repo.getCustomer("r1")?.name)
        assertNotNull(repo.getCustomer(local))
        assertEquals(2L, repo.cursor())
        assertNotNull(repo.meta("last_sync"))
    }

    /**
     * After the round trip, the order takes the customer's new name. The deposit, added with no
     * order, keeps a null orderId in the customer ledger.
     */
    @Test fun pulledChangesKeepDepositsApartAndOrdersOnTheCustomersName() = runBlocking {
        val repo = behindTheGate()
        val ada = repo.addCustomer("Ada Obi", "", "")
        val order = repo.addOrder(ada, "Cap", "", 0)
        repo.addMoney(ada, null, "deposit", 50_000, "")
        repo.updateCustomer(ada, "Ada Obi-Nwosu", "", "")
        assertEquals(Result.success(), TestListenableWorkerBuilder<LedgerSyncWorker>(app).build().doWork())
        assertEquals("Ada Obi-Nwosu", repo.getOrder(order)?.customerName)
        assertEquals(listOf<String?>(null), repo.observeCustomerLedger(ada).first().map { it.orderId })
    }

    /**
     * An unreachable server is not a refusal. Both workers ask for a retry, the one outbox row
     * from addCustomer stays queued, and the device is not revoked.
     */
    @Test fun unreachableServerAsksForRetry() = runBlocking {
        val repo = behindTheGate()
        repo.addCustomer("Ada", "", "")
        server.stop()
        assertEquals(Result.retry(), TestListenableWorkerBuilder<LedgerSyncWorker>(app).build().doWork())
        assertEquals(Result.retry(), TestListenableWorkerBuilder<HeartbeatWorker>(app).build().doWork())
        assertEquals(1, repo.outboxBatch(100).size)
        assertFalse(container.flags.isRevoked())
    }

    companion object {
        /**
         * This fake APK of 100 000 bytes is served from releaseDir and compared byte for byte
         * after the download.
         */
        private val apk = ByteArray(100_000) { it.toByte() }
        /**
         * The directory is made once when the class loads, so every test's server serves the same
         * release.
         */
        private val releaseDir: File = Files.createTempDirectory("release").toFile().apply {
            File(this, "app.apk").writeBytes(apk)
            File(this, "release.json").writeText("""{"versionCode": 9, "versionName": "1.9", "notes": "", "apk": "app.apk"}""")
        }
        /**
         * Binding port 0 and closing the socket picks a free port for the server to bind later.
         */
        private val port = ServerSocket(0).use { it.localPort }

        /** One loopback port for the class, named by the setting before the app (and so the container) is made. */
        @BeforeClass @JvmStatic fun pointTheApiAtThisMachine() {
            System.setProperty("capstore.api.url", "http://127.0.0.1:$port${ApiServerStub.PATH}")
        }
    }
}
