/*
 * Checks the money and text helpers against fixed examples. Naira strings are parsed to whole
 * kobo, and kobo is formatted back with a true minus sign. A customer balance is shown with its
 * sign flipped, so a negative amount reads as a plus credit. Search text is trimmed into a LIKE
 * prefix pattern, and the received-date label is checked too.
 */
package ng.com.cannysoft.capstore.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MoneyTest {
    @Test fun parseNaira() {
        assertEquals(400050L, parseNairaToKobo(" ₦4,000.5 "))
        assertEquals(400000L, parseNairaToKobo("4 000"))
        assertEquals(7L, parseNairaToKobo("0.07"))
        // Each rejected input must give null; the input is also the assertion message, so a
        // failure names the string that slipped through.
        for (bad in listOf("", "-5", "1.2.3", "1.234", "abc", "₦")) assertNull(bad, parseNairaToKobo(bad))
    }

    @Test fun formatNairaAndBalance() {
        assertEquals("₦4,000", formatNaira(400000))
        assertEquals("₦4,000.50", formatNaira(400050))
        assertEquals("\u2212₦0.05", formatNaira(-5))
        assertEquals("₦0", formatCustomerBalance(0))
        assertEquals("+₦4,000", formatCustomerBalance(-400000))
        assertEquals("\u2212₦2.50", formatCustomerBalance(250))
    }

    @Test fun searchTextAndDates() {
        assertEquals("%ab%", likePrefix(" a%_\\b "))
        assertEquals("", likePrefix(" %_ "))
        assertEquals("", formatReceived(0))
        assertEquals("Received: ", formatReceived(1).take(10))
    }
}
