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

/*
 * Builds a fixed set of vector icons as properties of one singleton, each made by handing a lambda
 * of pen commands (moveTo, lineTo, curveTo, close, plus the circle and roundBox shapes) to icon.
 * Every shape stays within 2 to 22 on both axes of a shared grid. Kotlin runs all these
 * initializers together the first time Lucide is accessed, so each ImageVector is built once and
 * then reused.
 */
// Hand-ported Lucide icons, built from path data.
object Lucide {
    val ArrowLeft: ImageVector = icon {
        // moveTo lifts the pen, so the shaft and the two-segment arrowhead are separate subpaths
        // that meet at (5, 12).
        moveTo(19f, 12f); lineTo(5f, 12f); moveTo(12f, 19f); lineTo(5f, 12f); lineTo(12f, 5f)
    }

    val Search: ImageVector = icon {
        // The handle starts at 16.65, about 11 + 8·cos 45°, so it begins on the lens circle's edge
        // rather than inside it.
        circle(11f, 11f, 8f); moveTo(21f, 21f); lineTo(16.65f, 16.65f)
    }

    val Camera: ImageVector = icon {
        // The body is an octagon closed back to (14.5, 4); the lens circle is a separate subpath.
        moveTo(14.5f, 4f); lineTo(9.5f, 4f); lineTo(7f, 7f); lineTo(4f, 7f)
        lineTo(2f, 9f); lineTo(2f, 18f); lineTo(4f, 20f); lineTo(20f, 20f)
        lineTo(22f, 18f); lineTo(22f, 9f); lineTo(20f, 7f); lineTo(17f, 7f); close()
        circle(12f, 13f, 3f)
    }

    val CircleCheck: ImageVector = icon {
        circle(12f, 12f, 10f)
        moveTo(9f, 12f); lineTo(11f, 14f); lineTo(15f, 10f)
    }

    val ChevronDown: ImageVector = icon {
        moveTo(6f, 9f); lineTo(12f, 15f); lineTo(18f, 9f)
    }

    val List: ImageVector = icon {
        moveTo(8f, 6f); lineTo(21f, 6f); moveTo(8f, 12f); lineTo(21f, 12f); moveTo(8f, 18f); lineTo(21f, 18f)
        // Each bullet is a segment only 0.01 units long, so it shows only through the width of the
        // stroke drawn along it.
        moveTo(3f, 6f); lineTo(3.01f, 6f); moveTo(3f, 12f); lineTo(3.01f, 12f); moveTo(3f, 18f); lineTo(3.01f, 18f)
    }

    val LayoutDashboard: ImageVector = icon {
        roundBox(3f, 3f, 10f, 12f); roundBox(14f, 3f, 21f, 8f); roundBox(14f, 12f, 21f, 21f); roundBox(3f, 16f, 10f, 21f)
    }

    val Users: ImageVector = icon {
        circle(9f, 7f, 4f)
        // This shoulder outline is repeated verbatim in UserPlus and UserX, so changing it here
        // leaves those two icons as they were.
        moveTo(16f, 21f); lineTo(16f, 19f); curveTo(16f, 16.8f, 14.2f, 15f, 12f, 15f); lineTo(6f, 15f); curveTo(3.8f, 15f, 2f, 16.8f, 2f, 19f); lineTo(2f, 21f)
        circle(18.5f, 6f, 2.5f)
        // The second figure has a head and one shoulder curve that ends at (19, 15.1) without
        // closing.
        moveTo(22f, 21f); lineTo(22f, 19f); curveTo(22f, 17.2f, 20.6f, 15.6f, 19f, 15.1f)
    }

    // Gear: centre circle plus eight spokes, one every 45 degrees starting at the top.
    val Settings: ImageVector = icon {
        circle(12f, 12f, 3f)
        for (i in 0 until 8) {
            // Subtracting 90 degrees makes i = 0 point up, because y grows downward: the angle
            // −π/2 gives cos 0 and sin −1.
            val angle = Math.toRadians(i * 45.0 - 90)
            // For i = 0 the spoke runs from (12, 6.8) to (12, 2.8), and for i = 2 (angle 0) from
            // (17.2, 12) to (21.2, 12). The inner radius 5.2 leaves a gap outside the radius-3
            // centre circle.
            val x1 = 12 + Math.cos(angle) * 5.2; val y1 = 12 + Math.sin(angle) * 5.2
            val x2 = 12 + Math.cos(angle) * 9.2; val y2 = 12 + Math.sin(angle) * 9.2
            // The trigonometry works in Double, so the endpoints become Float only when they are
            // passed to the path.
            moveTo(x1.toFloat(), y1.toFloat()); lineTo(x2.toFloat(), y2.toFloat())
        }
    }

    val Plus: ImageVector = icon { moveTo(12f, 5f); lineTo(12f, 19f); moveTo(5f, 12f); lineTo(19f, 12f) }
    val X: ImageVector = icon { moveTo(18f, 6f); lineTo(6f, 18f); moveTo(6f, 6f); lineTo(18f, 18f) }

    val Pencil: ImageVector = icon {
        moveTo(17f, 3f); lineTo(21f, 7f); lineTo(8f, 20f); lineTo(3f, 21f); lineTo(4f, 16f); close()
        moveTo(14f, 6f); lineTo(18f, 10f)
    }

    val UserPlus: ImageVector = icon {
        circle(9f, 7f, 4f)
        moveTo(16f, 21f); lineTo(16f, 19f); curveTo(16f, 16.8f, 14.2f, 15f, 12f, 15f); lineTo(6f, 15f); curveTo(3.8f, 15f, 2f, 16.8f, 2f, 19f); lineTo(2f, 21f)
        moveTo(19f, 8f); lineTo(19f, 14f); moveTo(16f, 11f); lineTo(22f, 11f)
    }

    val UserX: ImageVector = icon {
        circle(9f, 7f, 4f)
        moveTo(16f, 21f); lineTo(16f, 19f); curveTo(16f, 16.8f, 14.2f, 15f, 12f, 15f); lineTo(6f, 15f); curveTo(3.8f, 15f, 2f, 16.8f, 2f, 19f); lineTo(2f, 21f)
        moveTo(17f, 8f); lineTo(22f, 13f); moveTo(22f, 8f); lineTo(17f, 13f)
    }

    val Wallet: ImageVector = icon {
        roundBox(2f, 6f, 22f, 20f, 2f)
        // The tab's left end is two curves from (16, 16) round to (16, 12), and close() then runs
        // back to the start.
        moveTo(16f, 12f); lineTo(22f, 12f); lineTo(22f, 16f); lineTo(16f, 16f); curveTo(14.9f, 16f, 14f, 15.1f, 14f, 14f); curveTo(14f, 12.9f, 14.9f, 12f, 16f, 12f); close()
    }

    val CreditCard: ImageVector = icon {
        roundBox(2f, 5f, 22f, 19f, 2f); moveTo(2f, 10f); lineTo(22f, 10f)
    }

    val RefreshCw: ImageVector = icon {
        // Each arc is two cubic curves plus a short line into the corner where its separately
        // drawn arrowhead sits: (3, 8) for the upper arc and (21, 16) for the lower.
        moveTo(21f, 12f); curveTo(21f, 7f, 17f, 3f, 12f, 3f); curveTo(9.2f, 3f, 6.7f, 4.2f, 5f, 6.2f); lineTo(3f, 8f)
        moveTo(3f, 3f); lineTo(3f, 8f); lineTo(8f, 8f)
        moveTo(3f, 12f); curveTo(3f, 17f, 7f, 21f, 12f, 21f); curveTo(14.8f, 21f, 17.3f, 19.8f, 19f, 17.8f); lineTo(21f, 16f)
        moveTo(21f, 21f); lineTo(21f, 16f); lineTo(16f, 16f)
    }

    val Clock: ImageVector = icon {
        circle(12f, 12f, 10f); moveTo(12f, 6f); lineTo(12f, 12f); lineTo(16f, 14f)
    }

    val Sun: ImageVector = icon {
        circle(12f, 12f, 4f)
        moveTo(12f, 2f); lineTo(12f, 4f); moveTo(12f, 20f); lineTo(12f, 22f)
        // The diagonal rays use 12 ± 7.07 and 12 ± 5.66, which are 10 and 8 times cos 45°, so they
        // span the same radii 8 to 10 as the straight rays.
        moveTo(4.93f, 4.93f); lineTo(6.34f, 6.34f); moveTo(17.66f, 17.66f); lineTo(19.07f, 19.07f)
        moveTo(2f, 12f); lineTo(4f, 12f); moveTo(20f, 12f); lineTo(22f, 12f)
        moveTo(6.34f, 17.66f); lineTo(4.93f, 19.07f); moveTo(19.07f, 4.93f); lineTo(17.66f, 6.34f)
    }

    val Mail: ImageVector = icon {
        moveTo(4f, 6f); lineTo(20f, 6f); lineTo(20f, 18f); lineTo(4f, 18f); close()
        // The flap restarts at the top-left corner, so it shares that point with the closed
        // rectangle.
        moveTo(4f, 6f); lineTo(12f, 13f); lineTo(20f, 6f)
    }

    val Lock: ImageVector = icon {
        // This path is not closed, so the body's top edge between x 8 and 16 is not drawn; the
        // shackle's ends meet the body at those two points.
        moveTo(8f, 11f); lineTo(5f, 11f); lineTo(5f, 20f); lineTo(19f, 20f); lineTo(19f, 11f); lineTo(16f, 11f)
        moveTo(8f, 11f); curveTo(8f, 8f, 9.5f, 6f, 12f, 6f); curveTo(14.5f, 6f, 16f, 8f, 16f, 11f)
    }

    val Eye: ImageVector = icon {
        moveTo(2f, 12f); curveTo(5f, 7f, 8.5f, 5f, 12f, 5f); curveTo(15.5f, 5f, 19f, 7f, 22f, 12f)
        curveTo(19f, 17f, 15.5f, 19f, 12f, 19f); curveTo(8.5f, 19f, 5f, 17f, 2f, 12f); close()
        circle(12f, 12f, 3f)
    }

    val EyeOff: ImageVector = icon {
        // The slash is drawn first; the other subpaths are pieces of the eye and iris outlines
        // that stop short of it.
        moveTo(3f, 3f); lineTo(21f, 21f)
        moveTo(10.5f, 6.2f); curveTo(11f, 6.1f, 11.5f, 6f, 12f, 6f); curveTo(15.5f, 6f, 19f, 8f, 22f, 13f)
        curveTo(21.2f, 14.4f, 20.2f, 15.6f, 19f, 16.5f)
        moveTo(6.5f, 6.8f); curveTo(4.8f, 8f, 3.3f, 9.8f, 2f, 12f); curveTo(3.6f, 14.8f, 6.2f, 17f, 9.2f, 18f)
        moveTo(9.9f, 9.9f); curveTo(10.4f, 9.3f, 11.2f, 9f, 12f, 9f); curveTo(13.7f, 9f, 15f, 10.3f, 15f, 12f)
        curveTo(15f, 12.8f, 14.7f, 13.5f, 14.1f, 14.1f)
    }

    val Check: ImageVector = icon {
        moveTo(20f, 6f); lineTo(9f, 17f); lineTo(4f, 12f)
    }

    val CheckCheck: ImageVector = icon {
        moveTo(18f, 6f); lineTo(7f, 17f); lineTo(2f, 12f); moveTo(22f, 10f); lineTo(14.5f, 17.5f); lineTo(13f, 16f)
    }

    val Info: ImageVector = icon {
        // As in List, the dot is a segment only 0.01 units long.
        circle(12f, 12f, 10f); moveTo(12f, 16f); lineTo(12f, 11f); moveTo(12f, 8f); lineTo(12.01f, 8f)
    }

    val Download: ImageVector = icon {
        moveTo(12f, 3f); lineTo(12f, 15f); moveTo(7f, 10f); lineTo(12f, 15f); lineTo(17f, 10f); moveTo(5f, 21f); lineTo(19f, 21f)
    }

    val Upload: ImageVector = icon {
        // The strokes match Download, with the shaft and arrowhead reversed so they point to y =
        // 3.
        moveTo(12f, 15f); lineTo(12f, 3f); moveTo(7f, 8f); lineTo(12f, 3f); lineTo(17f, 8f); moveTo(5f, 21f); lineTo(19f, 21f)
    }

    val MoreVertical: ImageVector = icon {
        circle(12f, 5f, 1f); circle(12f, 12f, 1f); circle(12f, 19f, 1f)
    }

    val Moon: ImageVector = icon {
        // This is a single crescent, with the outer and inner edges chained as curves and closed
        // back to (21, 14.5).
        moveTo(21f, 14.5f); curveTo(19.4f, 15.2f, 17.6f, 15.4f, 15.8f, 14.8f); curveTo(11.8f, 13.6f, 9.2f, 9.8f, 9.4f, 5.8f)
        curveTo(9.5f, 4.6f, 9.8f, 3.5f, 10.3f, 2.5f); curveTo(6.4f, 3.6f, 3.5f, 7.2f, 3.5f, 11.5f)
        curveTo(3.5f, 16.6f, 7.6f, 20.8f, 12.7f, 20.8f); curveTo(16.6f, 20.8f, 19.9f, 18.4f, 21f, 14.5f); close()
    }

    val Phone: ImageVector = icon {
        moveTo(22f, 16.92f); lineTo(22f, 20f); curveTo(22f, 21f, 21f, 22f, 20f, 22f)
        curveTo(10.6f, 22f, 2f, 13.4f, 2f, 4f); curveTo(2f, 3f, 3f, 2f, 4f, 2f); lineTo(7.09f, 2f)
        curveTo(7.6f, 2f, 8.04f, 2.37f, 8.13f, 2.86f); lineTo(9.15f, 7.57f); curveTo(9.25f, 8.08f, 9.06f, 8.6f, 8.65f, 8.9f)
        lineTo(6.51f, 10.46f); curveTo(7.97f, 13.36f, 10.64f, 16.03f, 13.54f, 17.49f); lineTo(15.1f, 15.35f)
        curveTo(15.4f, 14.94f, 15.92f, 14.75f, 16.43f, 14.85f); lineTo(21.14f, 15.87f); curveTo(21.63f, 15.96f, 22f, 16.4f, 22f, 16.92f); close()
    }

    val Flashlight: ImageVector = icon {
        // The cap is a closed rectangle; the body below it is left open at the top where it meets
        // the cap, and the last stroke is the switch.
        moveTo(9f, 2f); lineTo(15f, 2f); lineTo(15f, 6f); lineTo(9f, 6f); close()
        moveTo(10f, 6f); lineTo(10f, 10f); lineTo(8f, 12f); lineTo(8f, 22f); lineTo(16f, 22f); lineTo(16f, 12f)
        lineTo(14f, 10f); lineTo(14f, 6f)
        moveTo(12f, 14f); lineTo(12f, 18f)
    }
}
