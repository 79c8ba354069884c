/*
 * Fills the trial-day count and buy link from the session's offer.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.MutableState

internal fun loadActivateInfo(
    session: SessionViewModel,
    trialDays: MutableState<Int>,
    buyUrl: MutableState<String>,
) {
    try {
        val offer = session.container().api.offer()
        // Absent gives 30, and 0 or -5 become 1.
        trialDays.value = offer.optInt("trialDays", 30).coerceAtLeast(1)
        buyUrl.value = offer.optString("buyUrl").ifBlank { defaultBuyUrl() }
    } catch (e: Exception) {
        // Any failure sets trial days to 30 and leaves buyUrl at its prior value.
        trialDays.value = 30
    }
}

/** Where a licence is bought when the offer names no link. */
internal fun defaultBuyUrl(): String = "https://api.example/apps/shop/buy"
