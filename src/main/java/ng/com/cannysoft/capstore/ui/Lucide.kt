/*
 * Builds Lucide-style outline icons: icon runs a drawing block on a PathBuilder and wraps the
 * resulting nodes in a 24 by 24 ImageVector stroked in black, while circle and roundBox add common
 * shapes to that builder.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

// ── Lucide icons ─────────────────────────────────────────────────────────────
// Stroke 2, round caps and joins, 24x24 grid.

private fun icon(draw: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .addPath(
            pathData = PathBuilder().apply(draw).nodes,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()

// circle() as a lucide <circle> renders it
private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    moveTo(cx, cy - r)
    // A single arc cannot start and end on the same point, so the circle is drawn as two half
    // arcs, top to bottom and then back to the top.
    arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, cx, cy + r)
    arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, cx, cy - r)
}

// Rounded rectangle with each corner approximated by a cubic Bézier curve.
private fun PathBuilder.roundBox(left: Float, top: Float, right: Float, bottom: Float, r: Float = 1.5f) {
    // Control points sit 0.55 of the radius from each corner's ends, close to the usual
    // quarter-circle constant; with the default r of 1.5, ctrl is 0.825.
    val ctrl = r * 0.55f
    moveTo(left + r, top)
    lineTo(right - r, top)
    curveTo(right - r + ctrl, top, right, top + r - ctrl, right, top + r)
    lineTo(right, bottom - r)
    curveTo(right, bottom - r + ctrl, right - r + ctrl, bottom, right - r, bottom)
    lineTo(left + r, bottom)
    curveTo(left + r - ctrl, bottom, left, bottom - r + ctrl, left, bottom - r)
    lineTo(left, top + r)
    curveTo(left, top + r - ctrl, left + r - ctrl, top, left + r, top)
    close()
}
