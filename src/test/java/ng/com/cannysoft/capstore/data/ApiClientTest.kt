/*
 * Tests ApiClient against an ApiServerStub, which each test starts on a release written into a
 * TemporaryFolder and stops afterwards. The plain Application replaces CapStoreApp, so only the
 * client and the server run. One test checks how failures map to exceptions: a refusal becomes an
 * ApiException with the HTTP code and the server's message, and a port with no listener becomes an
 * IOException. The others read the release and download its file with progress, and push an outbox
 * batch from one device before pulling it from another at cursor zero.
 */
package ng.com.cannysoft.capstore.data

import apiserver.ApiServerStub
import apiserver.LicenceServiceStub
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import ng.com.cannysoft.capstore.AppTestRunner
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(application = android.app.Application::class)
class ApiClientTest {
    @get:Rule val tmp = TemporaryFolder()
    private val apk = ByteArray(200_000) { it.toByte() }
    /**
     * The licence is built positionally. The sync test copies it with another deviceId to act as a
     * second phone.
     */
    private val licence = LicenseEntity(1, "acct", "a@b.c", "dev", "key", "session", 1, 0, 0, 0, 0, 0, "active", false)
    private lateinit var server: ApiServerStub
    private lateinit var api: ApiClient

    @Before
    fun start() {
        val dir = tmp.newFolder("release")
        File(dir, "app.apk").writeBytes(apk)
        File(dir, "release.json").writeText("""{"versionCode": 9, "versionName": "1.9", "notes": "Fixes", "apk": "app.apk"}""")
        server = ApiServerStub(dir)
        api = ApiClient(server.baseUrl)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun refusalIsApiExceptionAndNoAnswerIsIOException() {
        // Typing the calls as () -> Any lets calls with different return types share one list and
        // one loop.
        val calls = listOf<() -> Any>(
            { api.activate("a@b.c", "pw", "TOKEN", "dev", "key", false) },
            { api.signup("a@b.c", "pw", "dev", "key", false) },
            { api.login("a@b.c", "pw", "dev", "key", false) },
            { api.setPassword("a@b.c", "old", "new", "dev") },
            { api.requestReset("a@b.c", "dev") },
            { api.resetPassword("a@b.c", "123456", "new", "dev") },
            { api.heartbeat(licence, false) },
            { api.offer() },
        )
        for (call in calls) {
            val error = assertThrows(ApiException::class.java) { call() }
            assertEquals(403, error.code)
            assertEquals(LicenceServiceStub.MESSAGE, error.message)
        }
        // The port is bound and at once released, so nothing listens on it and the connection is
        // refused.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertThrows(IOException::class.java) { ApiClient("http://127.0.0.1:$closed/api").appRelease() }
    }

    @Test
    fun releaseIsReadAndItsFileDownloaded() {
        val release = api.appRelease()
        assertEquals(9, release.versionCode)
        assertEquals("1.9", release.versionName)
        assertEquals("Fixes", release.notes)
        val file = tmp.newFile("update.apk")
        var last: Pair<Long, Long?> = 0L to null
        // The last progress call must report the whole file size as both read and total.
        api.downloadApk(release.apkUrl, file) { read, total -> last = read to total }
        assertEquals(apk.size.toLong() to apk.size.toLong(), last)
        assertArrayEquals(apk, file.readBytes())
    }

    @Test
    fun syncPushesAndAnotherDevicePullsFromCursorZero() {
        val pushed = api.sync(
            licence,
            0,
            listOf(
                OutboxEntity(1, "customer", "c1", "upsert", """{"id": "c1", "name": "Ada", "updatedAt": 5}""", 5),
                OutboxEntity(2, "customer", "c2", "upsert", "not json", 6),
            ),
        )
        // The server answers per row. Row 1 is applied, and row 2, whose payload is not JSON, is
        // rejected without failing the batch.
        assertEquals(listOf(1L), pushed.applied)
        assertEquals(listOf(2L), pushed.rejected)
        // The second device starts from cursor 0 and sees the one applied record. Its cursor is
        // therefore 1, with nothing more to fetch.
        val pulled = ApiClient(server.baseUrl).sync(licence.copy(deviceId = "dev2"), 0, emptyList())
        assertEquals(1L, pulled.cursor)
        assertFalse(pulled.hasMore)
        assertEquals("Ada", pulled.changes.getJSONArray("customers").getJSONObject(0).getString("name"))
    }
}
