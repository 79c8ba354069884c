/*
 * Drives receiving, the order screen and the camera screen through MainActivity. Checks are made
 * both on screen text and directly against the LedgerRepository the screens use. openShop swaps a
 * repository built over the app's database into the container, then sets the gate to Ready, so
 * each test starts on the dashboard. Room answers on background threads, so waitFor idles the main
 * looper in a loop, and the see, seeInList, tap and field helpers all rest on it. receive fills
 * the receive form and ends on the new order, and order fetches that order back through the
 * repository.
 */
package ng.com.cannysoft.capstore.ui

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import ng.com.cannysoft.capstore.AppTestRunner
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.Gate
import ng.com.cannysoft.capstore.MainActivity
import ng.com.cannysoft.capstore.data.LedgerRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Receive caps, the order and the camera behind the gate: a repository whose write gate the test
 * opens, and gate Ready. Legacy graphics: saving a photo decodes a file, which native graphics
 * cannot do on this JVM.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ReceiveOrderScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun session() = ViewModelProvider(rule.activity)[SessionViewModel::class.java]
    private val app get() = session().getApplication<CapStoreApp>()
    private lateinit var repo: LedgerRepository

    private fun openShop() {
        // The gate lambda always answers true, so writes through this repository are allowed.
        repo = LedgerRepository(app.container.database(), app) { true }
        // The screens reach the container through their context's application, which differs
        // from the session's after the first test of the run.
        setOf(app, ApplicationProvider.getApplicationContext<CapStoreApp>()).forEach { it.container.repository = repo }
        // Ready is set only after the repository swap, and on the UI thread, moving the activity
        // past the gate to the dashboard.
        rule.runOnUiThread { session().gate.value = Gate.Ready(false, "owner@shop.ng") }
    }

    /** Room answers on its own threads and resumes the view models on the main looper, so it is idled here. */
    private fun waitFor(done: () -> Boolean) {
        // A ten-second deadline: check throws with the message timed out, so a missing result
        // fails the test instead of hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the queued main-looper tasks so results posted from Room's threads reach the
            // view models, then sleeps briefly to let those threads move on.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun see(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the screen's list until a node matching [matcher] shows. */
    private fun seeInList(matcher: SemanticsMatcher) = waitFor {
        // performScrollToNode throws while no matching node exists in the scrollable list, so each
        // failure is caught and the attempt repeated until the data arrives or the deadline
        // passes.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
    }
    private fun seeInList(text: String) = seeInList(hasText(text, substring = true))

    /** Scrolls the list to the tappable [text] and clicks it. */
    private fun tap(text: String) {
        // Scrolling first brings the item of a lazy list into the tree; onNode then needs exactly
        // one tappable match.
        seeInList(hasText(text) and hasClickAction())
        rule.onNode(hasText(text) and hasClickAction()).click()
    }
    private fun field(label: String): SemanticsNodeInteraction {
        // Only nodes that accept text count, so a label also shown as plain text is not picked.
        waitFor { rule.onAllNodes(hasText(label) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(hasText(label) and hasSetTextAction())
    }
    private fun menu(item: String) {
        // Scrolls until the overflow button is in view, then opens the menu and clicks the item by
        // its text.
        seeInList(hasContentDescription("More actions"))
        rule.onNodeWithContentDescription("More actions").click()
        rule.onNodeWithText(item).click()
    }

    /** From the dashboard, receives caps and ends on the new order. */
    private fun receive(name: String, count: String, deposit: String = "", charge: String = "") {
        tap("Receive Stock")
        field("Collector name *").performTextInput(name)
        field("Expected caps").performTextInput(count)
        if (deposit.isNotEmpty()) field("Deposit").performTextInput(deposit)
        if (charge.isNotEmpty()) field("Service charge").performTextInput(charge)
        tap("I am done receiving, print ticket")
        // Text starting with "Charged " appears on the order screen, so seeing it means the finish
        // step has moved there.
        see("Charged ")
    }

    /**
     * single() fails unless exactly one customer matches the search and that customer holds
     * exactly one order.
     */
    private fun order() = runBlocking { repo.holdingOrders(repo.searchCustomers("Ada Obi").single().id).single() }

    @Test
    fun receiveCapsForANewCustomerOpensTheOrderWithDepositAndCharge() {
        openShop()
        tap("Receive Stock")
        // A blank name is refused: neither the camera nor the finish button can be used.
        field("Collector name *").performTextInput("   ")
        rule.onNode(hasText("I am done receiving, print ticket") and hasClickAction()).assertIsNotEnabled()
        rule.onNode(hasText("Snap first cap") and hasClickAction()).assertIsNotEnabled()
        field("Collector name *").performTextClearance()
        rule.onNodeWithContentDescription("Back").click()

        // A deposit of 1000 and a charge of 3,000, comma included, give a balance of 1,000 − 3,000
        // = −₦2,000, as checked below.
        receive("Ada Obi", "3", deposit = "1000", charge = "3,000")
        see("Ada Obi")
        see("3 caps")
        see("Charged ₦3,000 · Paid ₦1,000")
        seeInList("Deposit")
        seeInList("Balance −₦2,000")
        assertEquals(3, order().capCount)
    }

    @Test
    fun receiveForAnExistingCustomerIsPrefilled() {
        openShop()
        runBlocking { repo.addCustomer("Bola Ade", "08030000001", "") }
        field("Search name, phone, or nickname").performTextInput("Bola")
        tap("Bola Ade")
        tap("Receive caps")
        waitFor { runCatching { field("Collector name *").assert(hasText("Bola Ade")) }.isSuccess }
        field("Phone").assert(hasText("08030000001"))
    }

    @Test
    fun orderMarkReadyThenHandOverForTheCustomerWithPayment() {
        openShop()
        receive("Ada Obi", "3", charge = "3000")
        // The repository counts 3 caps in the shop after receiving, and 0 once they are handed
        // over.
        assertEquals(3, runBlocking { repo.observeCapsInShop().first() })
        tap("Mark ready")
        see("Ready to collect")
        seeInList("Marked ready")
        tap("Hand over")
        rule.onNodeWithText("Someone collects for them").click()
        field("Collector's name").performTextInput("Musa Bello")
        field("Collector's phone").performTextInput("08020000000")
        rule.onNodeWithText("Paid ₦3,000 now").performScrollTo().click()
        // Index 1 is the second node labelled Hand over, the button in the hand-over form that
        // confirms it.
        rule.onAllNodesWithText("Hand over")[1].click()
        see("Collected by Musa Bello for the customer")
        see("Charged ₦3,000 · Paid ₦3,000")
        seeInList("Paid on collection")
        seeInList("3 caps · Collected by Musa Bello")
        assertEquals(0, runBlocking { repo.observeCapsInShop().first() })
    }

    @Test
    fun orderMoreCapsCountCorrectionPhotoRemovalAndDelete() {
        openShop()
        receive("Ada Obi", "3")
        tap("Add more caps")
        field("How many caps").performTextInput("2")
        field("Service charge").performTextInput("500")
        rule.onNodeWithText("Add caps").click()
        see("5 caps")
        // The 500 added here is the only charge so far; the extra 100 below makes 600.
        see("Charged ₦500")
        // An entry of another type keeps it: a charge is not saved as a deposit.
        OrderViewModel(app).run { watch(order().id); addPayment("charge", "100", "") }
        see("Charged ₦600")

        menu("Correct cap count")
        // Cleared first, since performTextInput appends to the count already in the field.
        field("Number of caps").performTextClearance()
        field("Number of caps").performTextInput("4")
        rule.onNodeWithText("Save").click()
        seeInList("Cap count corrected")

        // A photo saved from a file shows on the order and can be removed.
        val cap = runBlocking { repo.observeCaps(order().id).first() }.first()
        val file = File(app.cacheDir, "cap.jpg")
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        // The photo is saved through the repository rather than the camera, which finds no camera
        // here (see the last test); the order screen must then show 1 photo.
        runBlocking { repo.saveCapturedPhoto(cap.id, file) }
        seeInList("1 photo")
        seeInList(hasContentDescription("Photo 1"))
        rule.onNodeWithContentDescription("Photo 1").click()
        rule.onNodeWithText("Remove photo").click()
        seeInList("Photo removed")
        // Storage is checked as well: no photos remain for the order.
        assertEquals(0, runBlocking { repo.observePhotos(cap.orderId).first() }.size)

        val id = order().id
        menu("Delete order")
        rule.onNodeWithText("Delete").click()
        see("Receive Stock")
        // Deleting keeps the record and sets deletedAt, so getOrder still finds it.
        assertNotNull(runBlocking { repo.getOrder(id) }?.deletedAt)
    }

    @Test
    fun cameraOpensWithoutACameraSaysSoAndGoesBack() {
        openShop()
        // With camera permission granted, the camera screen goes on to look for a camera and
        // reports that there is none.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        tap("Receive Stock")
        field("Collector name *").performTextInput("Ada Obi")
        tap("Snap first cap")
        see("No camera found on this phone.")
        rule.onNodeWithContentDescription("Back").click()
        tap("I am done receiving, print ticket")
        see("Charged ")
        // The order's cap camera is the "camera/{capId}" screen.
        seeInList(hasContentDescription("Photograph 1 cap"))
        rule.onNodeWithContentDescription("Photograph 1 cap").click()
        see("No camera found on this phone.")
        rule.onNodeWithContentDescription("Back").click()
        // Back from the order's camera screen returns to the order, not the dashboard.
        see("Charged ")
    }
}
