package ng.com.cannysoft.capstore.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import ng.com.cannysoft.capstore.AppTestRunner
import ng.com.cannysoft.capstore.data.LedgerRepository
import ng.com.cannysoft.capstore.data.receiveCaps
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Collecting caps from the dashboard, and the caps-in-the-shop and collected lists, behind the
 * gate: a repository whose write gate the test opens, filled through LedgerRepository, then gate
 * Ready.
 */
@RunWith(AppTestRunner::class)
class CollectScreensTest : ShopScreensTestBase() {
    private fun tap(text: String) {
        waitFor { rule.onAllNodes(hasText(text, substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text, substring = true) and hasClickAction()).onFirst().click()
    }
    private fun search(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun collectFromTheDashboardForOneOrderAndForTwo() {
        openShop {
            receiveCaps("Ada Obi", "0803", 1, "Blue cap", "")
            val bola = receiveCaps("Bola Ade", "0805", 1, "Red cap", "")
            addOrder(getOrder(bola.orderId)!!.customerId, "Green cap", "", 0)
        }
        tap("Collect Cap")
        see("Collect caps")
        // Ada waits with her one cap: her row opens that order.
        tap("Ada Obi")
        see("Blue cap")
        back()
        // Bola holds two orders: a search finds her and her row opens the chooser.
        search("Search name or nickname", "Bola")
        tap("Bola Ade")
        see("Choose which caps to open.")
        see("Red cap")
        tap("Green cap")
        gone("Choose which caps to open.")
        see("Green cap")
    }

    @Test
    fun capsInTheShopAndTheCollectedListEachSearch() {
        openShop {
            receiveCaps("Ada Obi", "0803", 2, "Blue cap", "")
            val chi = receiveCaps("Chi Eze", "0807", 1, "White cap", "")
            addOrder(getOrder(chi.orderId)!!.customerId, "Black cap", "", 0)
            receiveCaps("Bola Ade", "0805", 1, "Red cap", "").also { handOver(it.orderId, "self", "", "") }
            receiveCaps("Dayo Bello", "0809", 1, "Gold cap", "").also { handOver(it.orderId, "self", "", "") }
        }
        tap("Total caps")
        see("Caps in the shop")
        see("Ada Obi"); see("Chi Eze")
        search("Search name or nickname", "Chi")
        gone("Ada Obi")
        // Chi's caps are in two records: the chooser shows both.
        tap("Chi Eze")
        see("Choose which caps to open.")
        see("White cap"); see("Black cap")

        // The chooser's back arrow returns to the dashboard.
        rule.onNodeWithContentDescription("Back").click()
        tap("this week")
        see("Red cap"); see("Gold cap")
        waitFor { count("Blue cap") == 0 }
        search("Search name or nickname", "Dayo")
        gone("Red cap")
        tap("Gold cap")
        gone("Search name or nickname")
        see("Gold cap")
    }
}
