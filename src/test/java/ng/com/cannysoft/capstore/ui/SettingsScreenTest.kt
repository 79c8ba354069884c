/*
 * Runs the settings tab of MainActivity under Robolectric against a local ApiServerStub, which
 * serves a release folder that the companion writes before any test runs. Each test first calls
 * openSettings, which passes the gate and clicks the Settings tab. The tests cover an export
 * followed by a merge-import through the system picker, an update check with its download, and a
 * theme choice that must outlive activity recreation.
 */
package ng.com.cannysoft.capstore.ui

import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import apiserver.ApiServerStub
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import ng.com.cannysoft.capstore.AppTestRunner
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.Gate
import ng.com.cannysoft.capstore.MainActivity
import ng.com.cannysoft.capstore.data.LedgerRepository
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The settings tab behind the gate: a repository whose write gate the test opens, and gate Ready. */
@RunWith(AppTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up from rule.activity on every call instead of being cached, so after recreate it
     * follows whichever activity is current.
     */
    private fun session() = ViewModelProvider(rule.activity)[SessionViewModel::class.java]
    private val app get() = rule.activity.application as CapStoreApp
    /**
     * Waits up to 10 seconds for at least one node whose text equals the given text; waitUntil
     * throws when the time runs out.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettings() {
        rule.runOnUiThread {
            // A repository is created only when the container has none, so the one the export test
            // installs stays in place.
            if (!app.container.hasRepository()) app.container.repository = LedgerRepository(app.container.database(), app) { true }
            // The first argument is the readOnly flag, so false opens the settings with writes
            // allowed.
            session().gate.value = Gate.Ready(false, "owner@shop.ng")
        }
        // Requiring a click action picks the tab itself over any other node that shows "Settings".
        rule.onNode(hasText("Settings") and hasClickAction()).click()
    }

    /** Waits for the snackbar, then lets it time out so that the next flash shows at once. */
    private fun flashed(text: String) {
        waitFor(text)
        rule.mainClock.advanceTimeBy(6_000)
    }

    @Test
    fun exportThenImportMergeBringsTheRecordsBack() {
        val container = app.container
        val repository = LedgerRepository(container.database(), app) { true }
        container.repository = repository
        // The returned id is kept so the test can look up this same customer after the merge.
        val id = runBlocking { repository.addCustomer("Ada Obi", "08030000000", "") }
        openSettings()
        val file = Uri.fromFile(File(app.cacheDir, "records.zip"))
        rule.onNodeWithText("Export records").performScrollTo().click()
        rule.pick(file)
        flashed("Records exported.")

        // The customers table is emptied through the DAO, and assertNull proves the record is gone
        // before the import runs.
        runBlocking { repository.db.customers().clearAll() }
        assertNull(runBlocking { repository.getCustomer(id) })
        rule.onNodeWithText("Import and merge").performScrollTo().click()
        rule.pick(file)
        flashed("Records merged. Duplicates were skipped.")
        // The same id finding the name again shows that the merge restores the customer under its
        // own id.
        assertEquals("Ada Obi", runBlocking { repository.getCustomer(id) }?.name)
    }

    @Test
    fun updateCheckShowsTheStandInReleaseAndDownloadsItsFile() {
        openSettings()
        rule.onNodeWithText("Check for an update").performScrollTo().click()
        waitFor("Version 1.9")
        rule.onNodeWithText("Download").click()
        waitFor("Downloaded: capstore-9.apk")
        // The downloaded file must match, byte for byte, the APK bytes written into the release
        // folder.
        assertArrayEquals(APK, File(app.cacheDir, "updates/capstore-9.apk").readBytes())
        rule.onNodeWithText("Close").click()
        rule.waitForIdle()
        // Once Close is clicked, no node may still show the release's version text.
        assertEquals(0, rule.onAllNodesWithText("Version 1.9").fetchSemanticsNodes().size)
    }

    @Test
    fun themeToggleIsKeptAfterARestart() {
        openSettings()
        rule.onNodeWithContentDescription("Switch to dark mode").click()
        rule.onNodeWithText("Dark theme").assertExists()
        rule.activityRule.scenario.recreate()
        // The restart's refresh locks the app again (signing check); the test opens the gate anew.
        openSettings()
        rule.onNodeWithText("Dark theme").assertExists()
        rule.onNodeWithContentDescription("Switch to light mode").assertExists()
    }

    companion object {
        /**
         * Its 100,000 bytes are written into the release folder and later compared with the
         * downloaded file.
         */
        private val APK = ByteArray(100_000) { (it % 251).toByte() }
        private lateinit var server: ApiServerStub

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The folder holds release.json and the file it names; ReleaseServiceStub adds apkUrl
            // when it answers.
            val release = Files.createTempDirectory("release").toFile()
            File(release, "capstore-9.apk").writeBytes(APK)
            File(release, "release.json").writeText(
                """{"versionCode": 9, "versionName": "1.9", "notes": "Faster search.", "apk": "capstore-9.apk"}""",
            )
            server = ApiServerStub(release)
            // Publishes the server's base URL, with its free port, under the capstore.api.url
            // system property.
            System.setProperty("capstore.api.url", server.baseUrl)
        }

        /**
         * Runs once after every test in the class, shutting the server down with no delay.
         */
        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
