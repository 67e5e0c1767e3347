package com.daltelix.app.chart

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

// One gesture on the chart: the first down picks a mode, then every event is
// dispatched on that mode and the number of pressed pointers.
internal suspend fun AwaitPointerEventScope.candleChartGestures(
    longMs: Long,
    plotWpx: MutableState<Float>,
    cross: MutableState<Offset?>,
    slop: Float,
    curRange: State<Range>,
    curCount: State<Int>,
    curRoom: State<Int>,
    curOnRange: State<(Range) -> Unit>,
    curOlder: State<() -> Unit>,
    curOnStretch: State<(Double) -> Unit>,
    curStretch: State<Double>,
    priceHpx: MutableState<Float>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val downPos = down.position
    // The price-axis strip lies right of the plot width, so x equal to the width still counts as
    // the plot.
    val right = downPos.x > plotWpx.value
    var mode: Int = if (cross.value != null) 4 else 0 // 1 pan 2 zoom 3 stretch 4 cross 5 swallow
    // Already in crosshair scrub: a touch inside the plot moves the crosshair,
    // a touch in the price-axis strip clears it and swallows the gesture.
    if (mode == 4) {
        if (downPos.x <= plotWpx.value) cross.value = downPos else {
            cross.value = null
            mode = 5
        }
    }
    if (mode == 0) {
        // A null result means the finger stayed down past longMs without deciding a gesture, which
        // is the long-press signal.
        val res = withTimeoutOrNull(longMs) { awaitDirection(downPos, slop, right) }
        // A long press starts the crosshair inside the plot and is swallowed on
        // the price axis.
        if (res == null) {
            if (!right) cross.value = downPos
            mode = if (right) 5 else 4
        } else {
            mode = when (res) {
                "pinch" -> 2
                "up", "vertical" -> 5
                else -> if (right) 3 else 1
            }
        }
    }
    if (mode == 5) return
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        if (pressed.isEmpty()) break
        // A second finger during a pan switches to pinch-zoom.
        if (pressed.size >= 2 && mode == 1) mode = 2
        when (mode) {
            1 -> {
                val ch = pressed[0]
                val dx = ch.position.x - ch.previousPosition.x
                // Finger movement in pixels becomes bars by multiplying the fraction of plot width
                // by the current span.
                val moved = ChartMath.pan(curRange.value, dx / plotWpx.value * curRange.value.span)
                val clamped = ChartMath.clamp(moved, curCount.value, curRoom.value)
                curOnRange.value(clamped)
                // Once the clamped window starts within 20 bars of the oldest loaded bar, older
                // bars are requested; this fires on every event while it stays there.
                if (clamped.from < 20.0) curOlder.value()
                ch.consume()
            }
            // With a single finger left, zoom mode consumes nothing and waits for a second pointer
            // or release.
            2 -> if (pressed.size >= 2) {
                val a = pressed[0]; val b = pressed[1]
                // Spans are floored at 24 px so fingers that nearly overlap cannot send the ratio
                // toward zero or infinity.
                val nowSpan = abs(a.position.x - b.position.x).coerceAtLeast(24f)
                val prevSpan = abs(a.previousPosition.x - b.previousPosition.x).coerceAtLeast(24f)
                val nowMid = (a.position.x + b.position.x) / 2f
                val prevMid = (a.previousPosition.x + b.previousPosition.x) / 2f
                // Zoom factor is previous span over current span, so spreading the fingers gives a
                // factor below 1; with spans 100 and 200 the visible range halves around the
                // midpoint fraction.
                val zoomed = ChartMath.zoom(curRange.value, (prevSpan / nowSpan).toDouble(), (nowMid / plotWpx.value).toDouble(), (curCount.value + curRoom.value).toDouble())
                // The midpoint shift is scaled by the zoomed span, not the old one, so the content
                // keeps following the fingers after the zoom.
                val panned = ChartMath.pan(zoomed, (nowMid - prevMid) / plotWpx.value * zoomed.span)
                val clamped = ChartMath.clamp(panned, curCount.value, curRoom.value)
                curOnRange.value(clamped)
                if (clamped.from < 20.0) curOlder.value()
                pressed.forEach { it.consume() }
            }
            3 -> {
                val ch = pressed[0]
                curOnStretch.value(ChartMath.stretchBy(curStretch.value, ch.position.y - ch.previousPosition.y, priceHpx.value))
                ch.consume()
            }
            4 -> {
                val ch = pressed[0]
                // Crosshair scrub: x is clamped to the plot width, y follows the finger.
                cross.value = Offset(ch.position.x.coerceIn(0f, plotWpx.value), ch.position.y)
                ch.consume()
            }
        }
    }
}
