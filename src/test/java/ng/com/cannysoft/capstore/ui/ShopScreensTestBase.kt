package ng.com.cannysoft.capstore.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.Gate
import ng.com.cannysoft.capstore.MainActivity
import ng.com.cannysoft.capstore.data.LedgerRepository
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Answers the system picker the screen started (a file to open or save, a picture) with [uri]. */
internal fun AndroidComposeTestRule<*, MainActivity>.pick(uri: Uri) {
    waitForIdle()
    val shadow = shadowOf(activity)
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/**
 * Clicks through the node's semantics action. An injected touch is lost when the node moves between
 * its down and up, as dialogs and lists that fill from Room can under load.
 */
internal fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

/**
 * The shop behind the gate, through MainActivity: a repository whose write gate the test opens,
 * filled through LedgerRepository, then gate Ready.
 */
abstract class ShopScreensTestBase {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    protected fun openShop(readOnly: Boolean = false, fill: suspend LedgerRepository.() -> Unit) {
        val app = rule.activity.application as CapStoreApp
        val repo = LedgerRepository(app.container.database(), app) { true }
        app.container.repository = repo
        runBlocking { repo.fill() }
        rule.runOnUiThread { ViewModelProvider(rule.activity)[SessionViewModel::class.java].gate.value = Gate.Ready(readOnly, "owner@shop.ng") }
    }

    /** Room answers on its own threads and the searches wait a moment, so the clock and the looper are moved on. */
    protected fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            rule.mainClock.advanceTimeBy(50)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    protected fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    protected fun see(text: String) = waitFor { count(text) > 0 }
    protected fun gone(text: String) = waitFor { count(text) == 0 }
}
