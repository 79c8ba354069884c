/*
 * Supplies the app's Compose theme and a set of small shared widgets built on it. CapStoreTheme
 * reads the saved light/dark choice, picks one of two palettes and provides the palette, the dark
 * flag and a toggle lambda as composition locals. It also wraps MaterialTheme with a color scheme
 * built from that palette. The color getters below, ThemeToggle and the widgets read those locals,
 * so they only follow the user's choice when composed inside CapStoreTheme. The remaining helpers
 * are plain functions that map cap status strings to labels and milliseconds to remaining-time
 * text.
 */
package ng.com.cannysoft.capstore.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import ng.com.cannysoft.capstore.R

// ── Light-mode palette ────────────────────────────────────────────────────────
private val LightPalette = CapPalette(
    paper = Color(0xFFF6F3EE),
    paperDeep = Color(0xFFE7E0D6),
    ink = Color(0xFF1C2430),
    indigo = Color(0xFF243E73),
    goldDeep = Color(0xFF8C6A32),
    card = Color(0xFFFFFCF8),
    muted = Color(0xFF6E675F),
    danger = Color(0xFF9C3B3B),
    ok = Color(0xFF2E6B4F),
    outline = Color(0xFFD9D0C4)
)

// ── Dark-mode palette ─────────────────────────────────────────────────────────
// The `indigo` token is lighter here than the fixed [Brand] color.
private val DarkPalette = CapPalette(
    paper = Color(0xFF10141A),
    paperDeep = Color(0xFF2A3140),
    ink = Color(0xFFF4F0E8),
    indigo = Color(0xFFB7C9F2),
    goldDeep = Color(0xFFE4C88A),
    card = Color(0xFF1B2230),
    muted = Color(0xFFB7AFA4),
    danger = Color(0xFFF0A8A8),
    ok = Color(0xFF8ED0B0),
    outline = Color(0xFF3E4654)
)

/**
 * Static local: a new palette recomposes the whole provided subtree, and anything read outside
 * CapStoreTheme gets the light palette.
 */
private val LocalPalette = staticCompositionLocalOf { LightPalette }

/** Fixed brand colors (same in both themes); palette tokens come from [LocalPalette]. */
val Brand = Color(0xFF243E73)
/**
 * Primary and secondary in both color schemes come from Brand and BrandGold, not from the
 * palette's indigo and goldDeep tokens.
 */
val BrandGold = Color(0xFF8C6A32)
/** Filled danger background; same in both themes. */
val DangerFill = Color(0xFF9C3B3B)
// Fixed colors that do not follow the theme.
val IndigoDark = Color(0xFF182848)
val Gold = Color(0xFFC4A265)

/** Read-only flag for the current subtree. */
val LocalReadOnly = staticCompositionLocalOf { false }
/** Current resolved theme: true = dark mode. */
val LocalDarkTheme = staticCompositionLocalOf { false }
/** Flips between light and dark; used by [ThemeToggle]. */
val LocalToggleTheme = staticCompositionLocalOf<() -> Unit> { {} }

// @Composable getters read the current palette.
val Paper @Composable get() = LocalPalette.current.paper
/**
 * These read a composition local, so they can only be called from composable code; outside
 * CapStoreTheme they return the light values.
 */
val PaperDeep @Composable get() = LocalPalette.current.paperDeep
val Ink @Composable get() = LocalPalette.current.ink
val Indigo @Composable get() = LocalPalette.current.indigo
val GoldDeep @Composable get() = LocalPalette.current.goldDeep
val CardWhite @Composable get() = LocalPalette.current.card
val Muted @Composable get() = LocalPalette.current.muted
val Danger @Composable get() = LocalPalette.current.danger
val OkGreen @Composable get() = LocalPalette.current.ok

// Manrope for body text and labels, Plus Jakarta Sans for headlines and titles.
private val Manrope = FontFamily(
    Font(R.font.manrope_regular, FontWeight.Normal),
    Font(R.font.manrope_bold, FontWeight.Bold)
)

/**
 * Only SemiBold and Bold faces are registered, which are the only weights CapTypography asks of
 * this family.
 */
private val PlusJakarta = FontFamily(
    Font(R.font.plus_jakarta_sans_semibold, FontWeight.SemiBold),
    Font(R.font.plus_jakarta_sans_bold, FontWeight.Bold)
)

/**
 * Styles not named here keep the Material 3 defaults from the Typography constructor, so they do
 * not use Manrope or Plus Jakarta Sans.
 */
private val CapTypography = Typography(
    headlineLarge = TextStyle(
        fontSize = 34.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = PlusJakarta
    ),
    headlineMedium = TextStyle(
        fontSize = 26.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = PlusJakarta
    ),
    titleLarge = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = PlusJakarta
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = PlusJakarta
    ),
    bodyLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = Manrope),
    bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = Manrope),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = Manrope)
)

/**
 * The value stored under THEME_KEY is "light" or "dark"; on read, a missing key or any other value
 * counts as light.
 */
private const val THEME_PREF = "capstore_ui"
private const val THEME_KEY = "theme"

/**
 * Both branches map the palette the same way; the dark one also sets a dark onError so text on the
 * light danger color stays readable, while light keeps Material's default onError.
 */
private fun scheme(palette: CapPalette, isDark: Boolean) = if (isDark) darkColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    secondary = BrandGold,
    onSecondary = Color.White,
    background = palette.paper,
    onBackground = palette.ink,
    surface = palette.card,
    onSurface = palette.ink,
    surfaceVariant = palette.paperDeep,
    onSurfaceVariant = palette.muted,
    error = palette.danger,
    onError = Color(0xFF2A1212),
    outline = palette.outline
)
else lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    secondary = BrandGold,
    onSecondary = Color.White,
    background = palette.paper,
    onBackground = palette.ink,
    surface = palette.card,
    onSurface = palette.ink,
    surfaceVariant = palette.paperDeep,
    onSurfaceVariant = palette.muted,
    error = palette.danger,
    outline = palette.outline
)

/**
 * The user's theme choice ("light" | "dark") persists in a small prefs file.
 */
@Composable
fun CapStoreTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Read from preferences once, when this composable first enters composition; later writes
    // elsewhere to the same file are not picked up until it is recreated.
    var isDark by remember {
        mutableStateOf(
            context.getSharedPreferences(THEME_PREF, Context.MODE_PRIVATE)
                .getString(THEME_KEY, "light") == "dark"
        )
    }
    // Flips the state first so recomposition starts at once, then writes the new value with
    // apply(), which saves asynchronously; the in-memory state is what the UI follows.
    val toggle: () -> Unit = {
        isDark = !isDark
        context.getSharedPreferences(THEME_PREF, Context.MODE_PRIVATE).edit()
            .putString(THEME_KEY, if (isDark) "dark" else "light").apply()
    }
    val palette = if (isDark) DarkPalette else LightPalette

    // Recolor the system bars so the status/nav areas match the page in both themes.
    val view = LocalView.current
    // Skipped in layout previews, where there is no Activity window to recolor.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar colors are reapplied
        // after each toggle.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = palette.paper.toArgb()
            window.navigationBarColor = palette.paper.toArgb()
            val controller = WindowCompat.getInsetsController(window, view)
            // Light bar appearance means dark icons, which is wanted on the light paper
            // background, hence the negation.
            controller.isAppearanceLightStatusBars = !isDark
            controller.isAppearanceLightNavigationBars = !isDark
        }
    }

    // These three locals feed the palette getters, ThemeToggle and any screen that needs the dark
    // flag or the toggle.
    CompositionLocalProvider(
        LocalPalette provides palette,
        LocalDarkTheme provides isDark,
        LocalToggleTheme provides toggle
    ) {
        // The color scheme is rebuilt on each recomposition from the current palette and flag.
        MaterialTheme(
            colorScheme = scheme(palette, isDark),
            typography = CapTypography
        ) {
            // Default content color to the theme ink so uncolored Text()s follow the theme.
            CompositionLocalProvider(LocalContentColor provides palette.ink) {
                content()
            }
        }
    }
}

// ── Shared chrome ──────────────────────────────────────────────────────────────

/**
 * Tap to dismiss the keyboard. Listens in the Initial pass so it sees the tap
 * before any child consumes it.
 */
@Composable
fun Modifier.clearFocusOnTap(): Modifier {
    val focusManager = LocalFocusManager.current
    // Keyed on the focus manager, so the pointer loop restarts if a different manager is provided.
    return this.pointerInput(focusManager) {
        awaitPointerEventScope {
            while (true) {
                // The event is only observed, never consumed, so child clickables and text fields
                // still receive the same tap.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Any pointer going up clears focus, which hides the soft keyboard; presses and
                // drags without a release do nothing.
                if (event.changes.any { it.changedToUp() }) focusManager.clearFocus()
            }
        }
    }
}

/** Sun/moon theme toggle. */
@Composable
fun ThemeToggle(modifier: Modifier = Modifier) {
    // Outside CapStoreTheme these are the defaults: false and a no-op lambda, so the icon shows a
    // moon and tapping does nothing.
    val dark = LocalDarkTheme.current
    val toggle = LocalToggleTheme.current
    Icon(
        if (dark) Lucide.Sun else Lucide.Moon,
        contentDescription = if (dark) "Switch to light mode" else "Switch to dark mode",
        tint = Ink,
        modifier = modifier
            .size(24.dp)
            .clip(CircleShape)
            .clickable(onClick = toggle)
    )
}


/**
 * Clip is applied before background so the 22dp rounded corners shape the fill; the 18dp padding
 * sits inside the card.
 */
@Composable
fun PaperCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .background(CardWhite)
            .padding(18.dp)
    ) {
        content()
    }
}

/**
 * The fill is the given color at 14% alpha with the text in the full color; a 99dp corner radius
 * rounds a strip this short into a pill.
 */
@Composable
fun StatusPill(text: String, color: Color) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text(text, color = color, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * User-facing label for a cap's status; "completed" reads the same as "collected".
 */
fun capStatusLabel(status: String): String = when (status) {
    "ready" -> "Ready to collect"
    "collected", "completed" -> "Collected"
    else -> "In the shop"
}

/** Whether the cap is still in the shop (not yet collected). */
fun capsAreHere(status: String): Boolean {
    // Only "collected" and "completed" count as gone; "ready", an empty string or any unknown
    // status counts as still in the shop.
    return status != "collected" && status != "completed"
}

/** Page title on a single line, ellipsized when too long.
 *  Optional [trailing] slot sits at the end of the row. */
@Composable
fun PageTitle(
    title: String,
    onBack: (() -> Unit)? = null,
    color: Color = Ink,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    onTitleClick: (() -> Unit)? = null
) {
    // Row order is back arrow, title, then the trailing slot.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The back arrow is drawn only when a callback is given, so the title starts flush left
        // otherwise.
        if (onBack != null) {
            Icon(
                Lucide.ArrowLeft,
                contentDescription = "Back",
                tint = color,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(24.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack)
            )
        }
        // weight(1f) gives the title all width not taken by the arrow and trailing slot; with
        // maxLines 1 a long title is ellipsized instead of pushing the trailing content off
        // screen.
        Text(
            text = title,
            color = color,
            modifier = Modifier
                .weight(1f)
                .then(if (onTitleClick != null) Modifier.clickable(onClick = onTitleClick) else Modifier),
            style = MaterialTheme.typography.headlineMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The trailing slot keeps its own size at the row's end.
        trailing?.invoke()
    }
}

/**
 * Emits three sibling nodes with no container of its own, so the caller's layout decides the
 * arrangement; inside a Row they sit side by side.
 */
@Composable
fun LabeledIcon(icon: ImageVector, label: String) {
    // No content description, since the label text next to it names the same thing.
    Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(label, maxLines = 1)
}

/** Search field with a trailing clear (x) button while there's text. */
@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    // The field holds no state: the caller owns the value and must feed each change back in.
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        modifier = modifier,
        placeholder = { Text(text = placeholder) },
        leadingIcon = { Icon(Lucide.Search, contentDescription = null) },
        trailingIcon = if (value.isNotBlank()) {
            { IconButton(onClick = { onValueChange("") }) { Icon(Lucide.X, contentDescription = "Clear") } }
        } else null,
        singleLine = true
    )
}

/** Naira amount entry: an outlined field with a ₦ prefix and a decimal keyboard. */
@Composable
fun NairaAmountField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    // Input is not filtered or parsed; the decimal keyboard type only chooses the soft keyboard,
    // so any text reaches onValueChange as typed.
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        modifier = modifier, label = { Text(text = label) },
        prefix = { Text("₦") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true
    )
}

/**
 * Days come from 86,400,000 ms per day, and hours from the remainder divided by 3,600,000 ms;
 * minutes are dropped. Example: 90,000,000 gives 1 day and 3,600,000 left, so "1 days, 1 hours".
 */
fun formatRemaining(ms: Long): String {
    // Zero or negative remaining time returns this message instead of a duration.
    if (ms <= 0L) return "Confirmation needed"
    val days = ms / 86_400_000L
    val hours = ms % 86_400_000L / 3_600_000L
    // Under a day only hours show, so anything under an hour reads "0 hours".
    return if (days > 0) "$days days, $hours hours" else "$hours hours"
}
