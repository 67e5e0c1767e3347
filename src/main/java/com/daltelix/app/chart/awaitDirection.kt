package com.daltelix.app.chart

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

/**
 * Returns "up" when no pointer is pressed, "pinch" when two or more are, and
 * "vertical" or "move" once a single pointer moves beyond [slop] from [start].
 */
suspend fun AwaitPointerEventScope.awaitDirection(start: Offset, slop: Float, inAxis: Boolean): String {
    while (true) {
        val e = awaitPointerEvent()
        val down = e.changes.filter { it.pressed }
        if (down.isEmpty()) return "up"
        // Checked before slop, so a second finger yields pinch even with no movement.
        if (down.size >= 2) return "pinch"
        val pointer = down[0]
        val delta = pointer.position - start
        // Movements within slop keep waiting, so small jitters never decide the gesture.
        if (delta.getDistance() > slop) {
            // Vertical wins only when not inAxis; inside the axis every drag counts as a move,
            // even a mostly vertical one.
            return if (abs(delta.y) > abs(delta.x) && !inAxis) "vertical" else "move"
        }
    }
}
