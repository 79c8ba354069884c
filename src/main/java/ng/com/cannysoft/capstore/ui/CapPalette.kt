package ng.com.cannysoft.capstore.ui

import androidx.compose.ui.graphics.Color

/** Color tokens used across the app's UI. */
internal data class CapPalette(
    val paper: Color,
    val paperDeep: Color,
    val ink: Color,
    val indigo: Color,
    val goldDeep: Color,
    val card: Color,
    val muted: Color,
    val danger: Color,
    val ok: Color,
    val outline: Color,
)
