package ng.com.cannysoft.capstore.ui

import kotlinx.coroutines.flow.StateFlow

/** Returns the current value of this flow, which may be null. */
fun StateFlow<String?>.valueOrNull(): String? = value
