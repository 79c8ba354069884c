/*
 * Converts naira text to integer kobo and back for display, and formats epoch-ms timestamps and
 * search text for the UI. Amounts are always held as kobo, so a naira value is the kobo value
 * divided by 100.
 */
package ng.com.cannysoft.capstore.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/** Parse a naira string ("4,000" / "4000.50") to kobo; null if it is not a valid non-negative amount. */
fun parseNairaToKobo(text: String): Long? {
    // Strips the naira sign, thousands commas and spaces, so "₦4,000.5" becomes "4000.5".
    val clean = text.trim().replace("₦", "").replace(",", "").replace(" ", "")
    if (clean.isEmpty() || clean.startsWith("-")) return null
    val parts = clean.split(".")
    // More than one dot, as in "1.2.3", is rejected.
    if (parts.size > 2) return null
    val naira = parts[0].toLongOrNull() ?: return null
    if (naira < 0) return null
    // Only digits after the dot are kept, and more than two gives null; one digit is padded, so
    // "4000.5" yields 50 kobo and a total of 400050.
    val kobo = if (parts.size == 2) parts[1].filter(Char::isDigit)
        .let { if (it.length > 2) return null else it.padEnd(2, '0').take(2).toLongOrNull() ?: return null }
    else 0L
    return naira * 100 + kobo
}

/** Kobo → "₦4,000" / "₦4,000.50", with a leading minus sign for negative amounts. */
fun formatNaira(kobo: Long): String {
    val negative = kobo < 0L
    val absolute = abs(kobo)
    val naira = absolute / 100
    val rest = absolute % 100
    // Locale.US fixes the grouping comma, so 400050 kobo gives "4,000" here whatever the device
    // locale.
    val whole = String.format(Locale.US, "%,d", naira)
    // The minus is U+2212, not a hyphen; a remainder of 5 prints ".05", and a whole amount prints
    // no decimals.
    return (if (negative) "\u2212" else "") + "₦" + whole +
        (if (rest != 0L) "." + rest.toString().padStart(2, '0') else "")
}

/**
 * A customer balance with its sign flipped: a negative balance reads as "+₦…",
 * a positive one as "−₦…".
 */
fun formatCustomerBalance(kobo: Long): String {
    // Zero gets no sign. Otherwise -400000 shows "+₦4,000" and 250 shows "−₦2.50".
    if (kobo == 0L) return formatNaira(0)
    val shown = formatNaira(-kobo)
    return if (kobo < 0L) "+$shown" else shown
}

/**
 * Turn free text into a SQLite LIKE substring pattern, dropping LIKE wildcards and backslashes.
 */
fun likePrefix(raw: String): String {
    // Blank or wildcard-only input yields "", not "%%".
    val clean = raw.trim().replace("%", "").replace("_", "").replace("\\", "")
    return if (clean.isEmpty()) "" else "%$clean%"
}

/** Epoch-ms → "9 Jul 2026, 3:45 PM" (locale). */
fun formatWhen(ms: Long): String {
    // Uses the device's default locale and time zone; a new formatter is built on every call.
    if (ms <= 0) return ""
    return SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault()).format(Date(ms))
}

/** Epoch-ms → "Thursday, 9 Jul 2026 · 3:56PM", or "" when unknown (≤ 0). */
fun formatReceivedAt(ms: Long): String {
    // Locale.ENGLISH keeps day and month names in English; there is no space before AM/PM.
    if (ms <= 0) return ""
    return SimpleDateFormat("EEEE, d MMM yyyy '·' h:mma", Locale.ENGLISH).format(Date(ms))
}

/** Epoch-ms → "Received: Thursday, 9 Jul 2026 · 3:56PM", or "" when unknown (≤ 0). */
fun formatReceived(ms: Long): String = formatReceivedAt(ms).let { if (it.isEmpty()) "" else "Received: $it" }
