package ng.com.cannysoft.capstore.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ng.com.cannysoft.capstore.AppTestRunner
import ng.com.cannysoft.capstore.data.LedgerRepository
import ng.com.cannysoft.capstore.data.receiveCaps
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Dashboard, customers and customer detail behind the gate: a repository whose write gate the
 * test opens, filled through LedgerRepository, then gate Ready.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "h1200dp") // wider, a text field in a dialog never idles under Robolectric
class CustomerScreensTest : ShopScreensTestBase() {
    /** The first tappable node saying [text] (a search hit comes before the in-shop preview). */
    private fun node(text: String): SemanticsNodeInteraction {
        waitFor { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasText(text) and hasClickAction()).onFirst()
    }
    private fun tap(text: String) = node(text).also { runCatching { it.performScrollTo() } }.click()
    private fun type(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    private fun more(item: String) {
        rule.onNodeWithContentDescription("More actions").click()
        tap(item)
        see("$item customer?")
        waitFor { rule.onAllNodes(hasText(item) and hasClickAction()).fetchSemanticsNodes().size == 1 } // the menu has gone
        tap(item) // the dialog's button
    }

    @Test
    fun dashboardShowsTheCapsAndASearchOpensTheCustomer() {
        openShop {
            receiveCaps("Ada Obi", "0803", 3, "", "", 0, 0)
            receiveCaps("Bola", "", 2, "", "", 0, 0).also { handOver(it.orderId, "self", "", "") }
        }
        waitFor { rule.onAllNodes(hasText("Total caps") and hasText("3")).fetchSemanticsNodes().isNotEmpty() }
        waitFor { rule.onAllNodes(hasText("Collected") and hasText("2") and hasText("this week")).fetchSemanticsNodes().isNotEmpty() }
        see("3 caps") // Ada's row of the in-shop preview
        type("Search name, phone, or nickname", "bol")
        see("1 customer")
        tap("Bola")
        see("Collect caps")
        see("No phone")
    }

    @Test
    fun customersListCountsSearchesAndShowsTheInactive() {
        openShop {
            addCustomer("Ada Obi", "0803", "")
            addCustomer("Bola", "", "tall")
            setCustomerActive(addCustomer("Chidi", "", ""), false)
        }
        tap("Customers")
        see("2 customers")
        type("Search name, phone, or nickname", "bol")
        see("1 customer")
        gone("Ada Obi")
        rule.onNodeWithContentDescription("Clear").click()
        tap("Inactive customers")
        see("3 customers")
        see("Chidi")
        tap("Show active customers")
        gone("Chidi")
    }

    /** A flash sits where the "Add customer" button is, and takes none of its taps. */
    @Test
    fun customersAreAddedOneAfterAnother() {
        openShop {}
        tap("Customers")
        for (name in listOf("Ada Obi", "Bola")) {
            rule.onNodeWithContentDescription("Add customer").performClick() // a real touch, where the flash lies
            type("Name *", name)
            tap("Add")
            see("Customer added.")
        }
        see("2 customers")
    }

    @Test
    @Config(qualifiers = "w900dp-h700dp")
    fun wideCustomersShowTheChosenCustomerBesideTheList() {
        openShop { addCustomer("Ada Obi", "0803", "") }
        tap("Customers")
        tap("Ada Obi")
        see("Collect caps")
        see("1 customer") // the list stays beside the detail
    }

    @Test
    fun customerDetailEditsDeactivatesTakesADepositAndCorrectsIt() {
        var ada = ""
        openShop { ada = getOrder(receiveCaps("Ada Obi", "0803", 1, "", "", 0, 5_000).orderId)!!.customerId }
        tap("Customers")
        tap("Ada Obi")
        see("−₦50")
        rule.onNodeWithContentDescription("More actions").click()
        tap("Edit")
        type("Name *", "Ada Eze")
        tap("Save")
        see("Ada Eze")

        more("Deactivate")
        see("Inactive. Cap records stay saved")
        more("Reactivate")
        gone("Inactive. Cap records stay saved")

        tap("Money")
        type("Amount", "80")
        tap("Save")
        see("+₦30")
        tap("Deposit") // the money line of the record
        type("Amount", "20")
        tap("Save")
        see("−₦30")
        tap("Deposit")
        tap("Remove")
        see("−₦50")
        gone("₦20")
        // An entry of another type keeps it: a charge is not saved as a deposit.
        CustomerDetailViewModel(rule.activity.application).run { watch(ada); addMoney("charge", "10", "") }
        see("−₦60")

        // The photo chooser closes before the picture comes back; the picture is still saved.
        val picture = File(rule.activity.cacheDir, "ada.png")
        picture.outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onNodeWithContentDescription("Add a photo").click()
        tap("Choose a photo")
        rule.pick(Uri.fromFile(picture))
        see("Photo saved.")
        waitFor { rule.onAllNodesWithContentDescription("Customer photo").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun readOnlyDisablesReceivingAndEditing() {
        openShop(readOnly = true) {
            receiveCaps("Ada Obi", "0803", 1, "", "", 1_000, 0)
        }
        node("Receive Stock").assertIsNotEnabled()
        node("Collect Cap").assertIsEnabled()
        type("Search name, phone, or nickname", "ada")
        see("1 customer")
        tap("Ada Obi")
        node("Receive caps").assertIsNotEnabled()
        node("Collect caps").assertIsEnabled()
        assertTrue(rule.onAllNodesWithContentDescription("More actions").fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodesWithContentDescription("Add a photo").fetchSemanticsNodes().isEmpty())
        assertTrue(count("Money") == 0)
        // the deposit line is shown but cannot be picked for correcting
        see("Deposit")
        assertTrue(rule.onAllNodes(hasText("Deposit") and hasClickAction()).fetchSemanticsNodes().isEmpty())
    }
}
