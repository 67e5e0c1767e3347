/*
 * Draws a candlestick price chart on a Compose Canvas from a ChartInput, with gridlines, snapshot
 * overlays, candles, EMA lines, price lines, axis tag pills, an optional volume panel, a time axis
 * and a crosshair readout. The visible window is the caller's Range, or an automatic one, clamped
 * each composition. ChartMath.autoscale turns that window into a price span, and the mapper
 * objects turn indices, times and prices into pixels. The draw pass writes the plot size into
 * state that the long-lived gesture handler reads, and that handler reports changes only through
 * the onRange, onStretch and onNeedOlder callbacks. Back overlays are painted under the candles,
 * front overlays and price lines over them, all clipped to the price plot.
 */
package com.daltelix.app.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltelix.app.data.Bar
import com.daltelix.app.data.OrderBlock
import com.daltelix.app.data.Snapshot
import com.daltelix.app.data.VpBin
import com.daltelix.app.domain.Fmt
import com.daltelix.app.domain.Markets
import com.daltelix.app.domain.Roles

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private val UP = Color(0xFF22C55E)
private val DOWN = Color(0xFFEF4444)
private val VOL_UP = Color(0x5922C55E)
private val VOL_DN = Color(0x59EF4444)
private val GRID = Color(0x0F94A3B8)
private val FRAME = Color(0x1494A3B8)
private val MUTED = Color(0xFF94A3B8)
private val LIVE = Color(0xFF22D3EE)
private val FORMING = Color(0xFF475569)
private val DAY = DateTimeFormatter.ofPattern("MMM d", Locale.US)
private val DAY_Y = DateTimeFormatter.ofPattern("EEE MMM d yyyy", Locale.US)
private val DAY_HM = DateTimeFormatter.ofPattern("MMM d HH:mm", Locale.US)

/**
 * Role-tinted strokes and fills below (EMAs, price lines, zones, cones, markers, events) get their
 * colour through here by wrapping what Roles.color returns.
 */
fun roleColor(role: String?): Color = Color(Roles.color(role))

// "#RRGGBB" or "RRGGBB"; anything else gives the fallback
fun hexColor(hex: String?, fallback: Color = MUTED): Color {
    // A null becomes an empty string, which then fails the length check and yields the fallback.
    val s = (hex ?: "").trim().removePrefix("#")
    return runCatching {
        // The OR forces full opacity, so "1A2B3C" becomes 0xFF1A2B3C; non-hex characters make
        // toLong throw, and runCatching turns that into the fallback.
        if (s.length == 6) Color(s.toLong(16) or 0xFF000000L) else fallback
    }.getOrDefault(fallback)
}

// ─── Canvas candlestick chart ────────────────────────────────────────────────────

@Composable
fun CandleChart(
    input: ChartInput,
    range: Range?,
    stretch: Double,
    onRange: (Range) -> Unit,
    onStretch: (Double) -> Unit,
    onNeedOlder: () -> Unit,
    modifier: Modifier = Modifier
) {
    val snap = input.snap
    val bars = input.bars
    val zone = input.zone
    val phone = input.phone
    val shown = input.shown
    val tm = rememberTextMeasurer()

    // Keyed on analysisId alone, so fr is recomputed only when the analysis changes, not on every
    // new snapshot object.
    val fr = remember(snap.analysisId) { OverlayBuilder.futureRoom(snap) }
    // Derived, so the overlays follow role toggles: `shown` reads the choices, and a new
    // reference to the same function compares equal.
    val ov by remember(snap, shown) { derivedStateOf { OverlayBuilder.build(snap, shown) } }
    // Rebuilt only when the bars list reference changes; CandleTimeMapper gets this array rather
    // than the Bar list.
    val times = remember(bars) { LongArray(bars.size) { bars[it].t } }
    // Bars after index closedCount - 1 are still open; with closedCount 100 and 101 bars,
    // lastClosed is 99 and lastBar is 100.
    val lastClosed = input.closedCount - 1
    val lastBar = bars.size - 1

    // A stored caller range takes priority over the automatic one, but either way it goes through
    // ChartMath.clamp with the current bar count and fr, and only the clamped r is drawn or handed
    // to gestures.
    val auto = ChartMath.initialRange(lastClosed, lastBar, Markets.defaultBars(snap.timeframe), phone)
    val raw = range ?: auto
    val r = ChartMath.clamp(raw, bars.size, fr)

    // Plot geometry written by the draw pass, read by the gesture handler.
    val cross = remember { mutableStateOf<Offset?>(null) }
    // Both sizes start at 1 and hold that value until the first draw pass writes the real plot
    // width and price height.
    val plotW = remember { mutableStateOf(1f) }
    val priceH = remember { mutableStateOf(1f) }

    // Latest values for the long-lived gesture handler.
    val latestR = rememberUpdatedState(r)
    // pointerInput(Unit) keeps one coroutine for the life of the composable, so it would keep the
    // first values it saw; these holders let it read the current range, sizes and callbacks
    // instead.
    val latestStretch = rememberUpdatedState(stretch)
    val latestBarsSize = rememberUpdatedState(bars.size)
    val latestFr = rememberUpdatedState(fr)
    val latestOnRange = rememberUpdatedState(onRange)
    val latestOnStretch = rememberUpdatedState(onStretch)
    val latestOnNeedOlder = rememberUpdatedState(onNeedOlder)

    Canvas(
        modifier = modifier.pointerInput(Unit) {
            // Slop and long-press timeout are read once when the pointer coroutine starts and
            // passed into each gesture.
            val touchSlop = viewConfiguration.touchSlop
            val timeout = viewConfiguration.longPressTimeoutMillis
            awaitEachGesture {
                candleChartGestures(timeout, plotW, cross, touchSlop, latestR, latestBarsSize, latestFr,
                    latestOnRange, latestOnNeedOlder, latestOnStretch, latestStretch, priceH)
            }
        }
    ) {
        val lblStyle = TextStyle(
            color = MUTED, fontSize = 10.sp, fontFamily = FontFamily.Monospace
        )
        val bigLbl = TextStyle(
            color = Color(0xFF04130A), fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace
        )
        val topPad = 16.dp.toPx()
        val tagsOut = ov.lines.map { it.tag }.filter { it.isNotEmpty() }
        val liveTxt = input.livePrice?.let { Fmt.axisPrice(it, Fmt.pxDigits(snap)) }
        val allTags = tagsOut + listOfNotNull(liveTxt)
        // the axis is as wide as its widest label
        val tagWidths = (allTags + listOf(Fmt.axisPrice(bars.maxOfOrNull { it.h } ?: 0.0, Fmt.pxDigits(snap))))
            .map { tm.measure(it, bigLbl).size.width }
        // A 12dp margin is added to the widest measured label; the list always holds at least the
        // highest bar's label.
        val labelW = (tagWidths.maxOrNull() ?: 40) + 12.dp.toPx()
        // The axis never takes more than AXIS_MAX_FRAC of the canvas width, even if labels are
        // wider.
        val axisW = minOf(size.width * ChartMath.AXIS_MAX_FRAC.toFloat(), labelW)
        val pw = size.width - axisW

        // Only an explicit false hides volume; a null volumeAvailable counts as available.
        val hasVol = snap.volumeAvailable != false && shown("volume")
        // chartH leaves a 16dp strip at the bottom, where the time labels are drawn at chartH + 2.
        val chartH = size.height - topPad
        // Volume takes 20% of chartH plus a 4dp gap; with chartH 400px the price plot gets 320px
        // minus the gap.
        val volH = if (hasVol) chartH * 0.20f else 0f
        val gap = if (hasVol) 4.dp.toPx() else 0f
        val ph = chartH - volH - gap
        // Written on every draw so the gesture handler converts touches with the current geometry.
        plotW.value = pw
        priceH.value = ph

        // A null from autoscale ends the whole draw pass, so no grid, axis or crosshair is drawn
        // either.
        val (lo, hi) = ChartMath.autoscale(bars, r, ov.near, stretch) ?: return@Canvas

        val xOf = CandleXMapper(r, pw)
        val yOf = CandleYMapper(lo, hi, ph)
        val tOf = CandleTimeMapper(times, snap)

        // bw is the pixel width of one bar slot; with pw 900 and a span of 60 it is 15px, and
        // barT, the half body width, is 5.4px.
        val bw = pw / r.span.toFloat()
        val barT = max(0.36f * bw, 0.5f)
        val pxd = Fmt.pxDigits(snap)

        // horizontal gridlines
        val ticks = ChartMath.niceTicks(lo, hi, if (ph < 300f) 4 else 6)
        // Plots shorter than 300px get 4 requested ticks, taller ones 6.
        for (tk in ticks) {
            val y = yOf(tk)
            drawLine(GRID, Offset(0f, y), Offset(pw, y), strokeWidth = 1f)
        }
        // axis divider
        drawLine(FRAME, Offset(pw, 0f), Offset(pw, chartH), strokeWidth = 1f)

        // ── plot: clipped overlays, bars, MAs ──
        clipRect(0f, 0f, pw, ph, ClipOp.Intersect) {
            // Back overlays are painted first so candles sit on top of the bands, zones and
            // profiles.
            drawBackOverlays(ov, snap, xOf, yOf, tOf, pw, ph, bw, lastBar)
            // candles
            val visible = ChartMath.visibleIndices(r, bars.size)
            for (i in visible) {
                val c = bars[i]
                val x = xOf(i.toDouble())
                // Only the final bar can be live, and only when it lies past the last closed one
                // and live mode is on; other unclosed bars are painted in the gray FORMING colour.
                val atLive = input.liveOn && i == lastBar && i > lastClosed
                val forming = i > lastClosed && !atLive
                val col = when {
                    atLive -> LIVE
                    forming -> FORMING
                    c.c >= c.o -> UP
                    else -> DOWN
                }
                // The wick is 8% of the slot width, never thinner than 1px.
                drawLine(
                    if (atLive) LIVE else col, Offset(x, yOf(c.h)), Offset(x, yOf(c.l)),
                    strokeWidth = max(1f, bw * 0.08f)
                )
                // yOf inverts price, so a is the body top; the 1px minimum height keeps a bar with
                // open equal to close visible.
                val a = yOf(max(c.o, c.c)); val b = yOf(min(c.o, c.c))
                drawRect(
                    if (atLive) LIVE.copy(alpha = 0.45f) else col,
                    topLeft = Offset(x - barT, a), size = Size(barT * 2, max(1f, b - a))
                )
            }
            // EMAs
            for (key in listOf("ema20", "ema50")) {
                if (!shown(key)) continue
                // Each series point is [time, value]; points more than one slot outside the plot
                // are dropped, and the first kept point starts the path.
                val pts = snap.series[key] ?: continue
                val path = Path(); var first = true
                for (p in pts) {
                    // A point missing its time or value is skipped and the path joins straight
                    // across to the next one.
                    val t = p.getOrNull(0) ?: continue
                    val v = p.getOrNull(1) ?: continue
                    val x = xOf(tOf(t))
                    if (x < -bw || x > pw + bw) continue
                    if (first) { path.moveTo(x, yOf(v)); first = false } else path.lineTo(x, yOf(v))
                }
                drawPath(path, roleColor(key), style = Stroke(width = 1.2.dp.toPx()))
            }
            // Front overlays follow the candles so markers and event squares stay visible over
            // them.
            drawFrontOverlays(ov, snap, bars, xOf, yOf, tOf, pw, bw, tm)
            // price lines
            for (ln in ov.lines) {
                drawLine(
                    roleColor(ln.role), Offset(0f, yOf(ln.price)), Offset(pw, yOf(ln.price)),
                    strokeWidth = 1f,
                    pathEffect = if (ln.dashed) PathEffect.dashPathEffect(floatArrayOf(8f, 6f)) else null
                )
            }
            // The live price gets its own dashed line, finer than the 8/6 dash of dashed price
            // lines.
            input.livePrice?.let { lp ->
                drawLine(
                    LIVE, Offset(0f, yOf(lp)), Offset(pw, yOf(lp)), strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
                )
            }
        }

        // ── axis labels (pills) ──
        val tags = ArrayList<Tag>()
        // When a live price exists, the tag of the line with role "last" is dropped, because the
        // live pill shows that level.
        for (ln in ov.lines.filter { it.tag.isNotEmpty() && !(it.role == "last" && input.livePrice != null) }) {
            // Only tags whose price falls inside the price plot get a pill.
            val y = yOf(ln.price); if (y in 0f..ph) tags.add(Tag(y, ln.tag, roleColor(ln.role)))
        }
        input.livePrice?.let { lp ->
            val y = yOf(lp); if (y in 0f..ph) tags.add(Tag(y, Fmt.axisPrice(lp, pxd), LIVE))
        }
        val pillH = 14.dp.toPx()
        // ChartMath.stackTags gets the pill pitch and plot height; placed[idx] is the drawn y for
        // tags[idx].
        val placed = ChartMath.stackTags(tags.map { it.y }, pillH + 1f, ph)
        // price ticks, skipped where a tag pill sits
        for (tk in ticks) {
            val tl = tm.measure(Fmt.axisPrice(tk, if (kotlin.math.abs(hi - lo) < 5 && pxd == 2) 2 else pxd), lblStyle)
            val y = yOf(tk)
            // A tick label is drawn only when it fits fully inside the plot and no placed pill
            // lies within one pill height of it.
            if (y - tl.size.height / 2 > 0 && y + tl.size.height / 2 < ph) {
                if (placed.none { kotlin.math.abs(it - y) < pillH }) {
                    drawText(tl, topLeft = Offset(pw + 4.dp.toPx(), y - tl.size.height / 2))
                }
            }
        }
        // tag pills, stacked apart, with a leader line when moved off their price
        tags.forEachIndexed { idx, tag ->
            val tl = tm.measure(tag.text, bigLbl)
            val y = placed[idx]
            // Pills moved more than 1px off their price get a short leader from the axis edge to
            // the pill.
            if (kotlin.math.abs(y - tag.y) > 1f) {
                drawLine(tag.color, Offset(pw, tag.y), Offset(pw + 3.dp.toPx(), y), strokeWidth = 1f)
            }
            drawRect(tag.color, topLeft = Offset(pw + 1f, y - pillH / 2), size = Size(axisW - 1f, pillH))
            // Text is clipped to the axis column so a long tag cannot spill back over the plot.
            clipRect(pw, 0f, size.width, size.height, ClipOp.Intersect) {
                drawText(tl, topLeft = Offset(pw + 4.dp.toPx(), y - tl.size.height / 2))
            }
        }

        // ── volume panel ──
        if (hasVol) {
            // The volume panel starts below the price plot and the gap, with the divider drawn
            // midway through the gap.
            val top = ph + gap
            drawLine(FRAME, Offset(0f, top - gap / 2), Offset(size.width, top - gap / 2), strokeWidth = 1f)
            // The largest visible volume sets the scale, with null volumes counted as 0; when it
            // is 0 or there are no visible bars, 1.0 is used so the division below stays finite.
            val mx = ChartMath.visibleIndices(r, bars.size).maxOfOrNull { bars[it].v ?: 0.0 }
                ?.takeIf { it > 0.0 } ?: 1.0
            val bottom = top + volH
            clipRect(0f, top, pw, bottom, ClipOp.Intersect) {
                for (i in ChartMath.visibleIndices(r, bars.size)) {
                    val v = bars[i].v ?: continue
                    // Bars fill at most 92% of the panel; v 500 with mx 1000 and volH 80 gives
                    // 36.8px.
                    val hh = (v / mx * volH * 0.92).toFloat()
                    val x = xOf(i.toDouble())
                    drawRect(
                        if (input.liveOn && i == lastBar && i > lastClosed) LIVE.copy(alpha = 0.35f)
                        else if (bars[i].c >= bars[i].o) VOL_UP else VOL_DN,
                        topLeft = Offset(x - barT, bottom - hh), size = Size(barT * 2, hh)
                    )
                }
                // volume moving average
                snap.series["vol_ma20"]?.let { pts ->
                    val path = Path(); var first = true
                    // The moving average uses the same mx scale, so values above the visible
                    // maximum rise past the panel and are clipped.
                    for (p in pts) {
                        val t = p.getOrNull(0) ?: continue
                        val v = p.getOrNull(1) ?: continue
                        val y = bottom - (v / mx * volH * 0.92).toFloat()
                        val x = xOf(tOf(t))
                        if (first) { path.moveTo(x, y); first = false } else path.lineTo(x, y)
                    }
                    drawPath(path, roleColor("volume"), style = Stroke(width = 1.dp.toPx()))
                }
            }
            // The axis label shows the scale maximum at the top of the panel.
            val vl = tm.measure(fmtVol(mx), lblStyle)
            drawText(vl, topLeft = Offset(pw + 4.dp.toPx(), top))
        } else if (snap.volumeAvailable == false) {
            // Any asset class other than "forex" is labelled as an index.
            val note = if (snap.assetClass == "forex") "Volume n/a (forex)" else "Volume n/a (index)"
            val nl = tm.measure(note, lblStyle)
            drawText(nl, topLeft = Offset(6.dp.toPx(), ph - nl.size.height - 2))
        }

        // ── time axis ──
        val stepT = max(1, (r.span / max(1f, pw / 90.dp.toPx())).toInt())
        val fmt = timeFormatter(snap.barSeconds)
        var lastDay = ""
        for (i in ChartMath.visibleIndices(r, bars.size)) {
            if (i % stepT != 0) continue
            // Daily and longer bars are shown in UTC, intraday bars in the input zone.
            val z = if (snap.barSeconds >= 86400) ZoneId.of("UTC") else zone
            val time = Instant.ofEpochSecond(bars[i].t).atZone(z)
            var label = time.format(fmt)
            // intraday: the first label of each day shows the date
            if (snap.barSeconds < 86400) {
                val dayStr = time.format(DAY)
                // lastDay only sees labels that pass the step filter, so the date shows on the
                // first labelled bar of each day.
                if (dayStr != lastDay) {
                    lastDay = dayStr
                    label = dayStr
                }
            }
            val tl = tm.measure(label, lblStyle)
            val x = xOf(i.toDouble()) - tl.size.width / 2
            // Labels that would cross either edge of the plot are left out instead of shifted.
            if (x >= 0 && x + tl.size.width <= pw) drawText(tl, topLeft = Offset(x, chartH + 2))
        }

        // ── crosshair ──
        cross.value?.let { p ->
            val idx = ChartMath.xToIndex(p.x, r, pw).roundToInt().coerceIn(0, max(0, bars.size - 1))
            // The index is snapped to the nearest bar and clamped, so this guard is what keeps an
            // empty bar list from being indexed.
            if (bars.isNotEmpty()) {
                val x = xOf(idx.toDouble())
                val dash = PathEffect.dashPathEffect(floatArrayOf(5f, 5f))
                drawLine(MUTED, Offset(x, 0f), Offset(x, chartH), strokeWidth = 1f, pathEffect = dash)
                // The vertical line spans the full chart height; the horizontal line and price
                // pill appear only over the price plot.
                if (p.y in 0f..ph) {
                    drawLine(MUTED, Offset(0f, p.y), Offset(pw, p.y), strokeWidth = 1f, pathEffect = dash)
                    val pl = tm.measure(Fmt.axisPrice(ChartMath.yToPrice(p.y, lo, hi, ph), pxd),
                        bigLbl.copy(color = Color.White))
                    drawRect(Color(0xFF334155), Offset(pw + 1f, p.y - pillH / 2), Size(axisW - 1f, pillH))
                    drawText(pl, topLeft = Offset(pw + 4.dp.toPx(), p.y - pl.size.height / 2))
                }
                val c = bars[idx]
                // Change is measured against the previous bar's close, e.g. 102 after 100 gives
                // +2%; the first bar has none.
                val pct = if (idx > 0) (c.c / bars[idx - 1].c - 1) * 100 else null
                val z = if (snap.barSeconds >= 86400) ZoneId.of("UTC") else zone
                val st = Instant.ofEpochSecond(c.t).atZone(z).format(if (snap.barSeconds >= 86400) DAY_Y else DAY_HM)
                val line = "$st  O ${Fmt.num(c.o, pxd)}  H ${Fmt.num(c.h, pxd)}  L ${Fmt.num(c.l, pxd)}  C ${Fmt.num(c.c, pxd)}" +
                    (if (pct != null) "  ${if (pct >= 0) "+" else ""}${Fmt.num(pct)}%" else "") +
                    (c.v?.let { "  V ${fmtVol(it)}" } ?: "")
                // The readout wraps within the plot width, never narrower than 10px.
                val box = tm.measure(line, lblStyle.copy(color = Color(0xFFE2E8F0)),
                    constraints = Constraints(maxWidth = pw.toInt().coerceAtLeast(10)))
                drawRect(Color(0xE6111723), Offset(2f, 2f), Size(box.size.width + 8f, box.size.height + 4f))
                drawText(box, topLeft = Offset(6f, 4f))
            }
        }
    }
}

/**
 * Bars of 28 days or more get month and year, daily bars month and day, and intraday bars the
 * clock time.
 */
private fun timeFormatter(barSeconds: Long): DateTimeFormatter = when {
    barSeconds >= 28 * 86400 -> DateTimeFormatter.ofPattern("MMM yy", Locale.US)
    barSeconds >= 86400 -> DateTimeFormatter.ofPattern("MMM d", Locale.US)
    else -> DateTimeFormatter.ofPattern("HH:mm", Locale.US)
}

/**
 * 1,234,567 gives "1.23M", 1,500 gives "1.5K" and 999 gives "999".
 */
fun fmtVol(v: Double): String = when {
    v >= 1e9 -> String.format(Locale.US, "%.2fB", v / 1e9)
    v >= 1e6 -> String.format(Locale.US, "%.2fM", v / 1e6)
    v >= 1e3 -> String.format(Locale.US, "%.1fK", v / 1e3)
    else -> String.format(Locale.US, "%.0f", v)
}

// ─── overlay drawing ──────────────────────────────────────────────────────────────

private fun DrawScope.drawBackOverlays(
    o: Overlay, s: Snapshot,
    xOf: (Double) -> Float, yOf: (Double) -> Float, tOf: (Double) -> Double,
    pw: Float, ph: Float, bw: Float, lastIdx: Int
) {
    // price-target band with consensus line
    for (d in o.ptbands) {
        // The band runs from t1, or from the left edge when t1 is null, to the plot's right edge.
        val lo = d.low ?: continue; val hi = d.high ?: continue
        val xStart = d.t1?.let { xOf(tOf(it)) } ?: 0f
        val col = roleColor("price_target")
        drawRect(col.copy(alpha = 0.06f), Offset(xStart, yOf(hi)), Size(pw - xStart, yOf(lo) - yOf(hi)))
        d.consensus?.let { c ->
            drawLine(col, Offset(xStart, yOf(c)), Offset(pw, yOf(c)), strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 5f)))
        }
    }
    // zones
    for (d in o.zones) {
        // Top and bottom may come in either order because max and min pick the upper edge; a
        // missing t1 or t2 stretches the zone to that plot edge.
        val top = d.top ?: continue; val bot = d.bottom ?: continue
        val x0 = d.t1?.let { xOf(tOf(it)) - bw / 2 } ?: 0f
        val x1 = d.t2?.let { xOf(tOf(it)) + bw / 2 } ?: pw
        val col = roleColor(d.role)
        drawRect(col.copy(alpha = 0.13f), Offset(x0, yOf(maxOf(top, bot))),
            Size(max(1f, x1 - x0), max(1f, yOf(min(top, bot)) - yOf(maxOf(top, bot)))))
        drawRect(col.copy(alpha = 0.40f), Offset(x0, yOf(maxOf(top, bot))),
            Size(max(1f, x1 - x0), max(1f, yOf(min(top, bot)) - yOf(maxOf(top, bot)))), style = Stroke(width = 1f))
    }
    // order blocks
    for (d in o.orderBlocks) {
        // BULL blocks are teal and anything else red; each block extends from half a slot before
        // its time to the right edge.
        for (ob: OrderBlock in d.orderBlocks) {
            val t = ob.t ?: continue; val top = ob.top ?: continue; val bot = ob.bottom ?: continue
            val col = if (ob.side == "BULL") Color(0xFF14B8A6) else Color(0xFFF43F5E)
            val x = xOf(tOf(t)) - bw / 2
            drawRect(col.copy(alpha = 0.12f), Offset(x, yOf(top)), Size(pw - x, max(1f, yOf(bot) - yOf(top))))
        }
    }
    // volume profiles, right-aligned at the bar after the last one
    for (vp in o.vprofiles) {
        // The negated test also skips a NaN maximum, which would otherwise make every bin width
        // NaN.
        val mxv = vp.maxVolume ?: continue; if (!(mxv > 0.0)) continue
        // Profiles hang leftward from the slot after the last bar, or from the plot edge when that
        // slot is off-screen.
        val left = min(pw, xOf(lastIdx + 1.0))
        // Width is the smaller of a quarter of the plot and maxWidthBars slots, 60 when unset.
        val width = minOf(pw * 0.25f, (vp.maxWidthBars ?: 60.0).toFloat() * bw)
        val col = roleColor("ezvp")
        for (bn: VpBin in vp.bins) {
            val lo = bn.priceLo ?: continue; val hi = bn.priceHi ?: continue; val vol = bn.volume ?: continue
            // Bin length is proportional to its share of the maximum, so a bin at half of
            // maxVolume is half the width.
            val barW = ((vol / mxv).toFloat()) * width
            val y = yOf(hi)
            val h = yOf(lo) - yOf(hi)
            // The bin whose price range contains the point of control is painted yellow instead of
            // the profile colour.
            val isPoc = vp.poc != null && vp.poc in lo..hi
            drawRect((if (isPoc) Color(0xFFFACC15) else col).copy(alpha = 0.45f),
                Offset(left - barW, y), Size(barW, max(1f, h - 0.5f)))
        }
    }
    // cones
    for (c in o.cones) {
        val col = roleColor(c.role)
        // Path-type cones are only a dashed line and skip the filled-edge drawing below.
        if (c.type == "path") {
            // path-type cone: dashed line through its points
            val path = Path(); var first = true
            for (pt in c.points) {
                val idx = pt.getOrNull(0) ?: continue; val p = pt.getOrNull(1) ?: continue
                if (first) { path.moveTo(xOf(tOf(idx)), yOf(p)); first = false } else path.lineTo(xOf(tOf(idx)), yOf(p))
            }
            drawPath(path, col, style = Stroke(width = 1.2f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f))))
            continue
        }
        // coneEdges splits the points into two edges; a cone missing either edge is not drawn.
        val (upper, lower) = OverlayBuilder.coneEdges(c.points)
        if (upper.isEmpty() || lower.isEmpty()) continue
        // The polygon traces the upper edge forward and the lower edge backward, then closes,
        // giving one filled shape.
        val fillPath = Path()
        var first = true
        for ((idx, p) in upper) {
            val x = xOf(tOf(idx)); val y = yOf(p)
            if (first) { fillPath.moveTo(x, y); first = false } else fillPath.lineTo(x, y)
        }
        for ((idx, p) in lower.reversed()) fillPath.lineTo(xOf(tOf(idx)), yOf(p))
        fillPath.close()
        drawPath(fillPath, col.copy(alpha = 0.12f), style = Fill)
        drawPath(fillPath, col.copy(alpha = 0.5f), style = Stroke(width = 1f))
    }
    for (hc in o.hcones) {
        val ts = hc.tList
        val col = roleColor("hist_cone")
        // bands: q10..q90 outer, q25..q75 inner
        fun band(hi: List<Double?>, lo: List<Double?>, alpha: Float) {
            // A band uses only as many points as its shortest list, and needs at least two.
            val n = minOf(ts.size, minOf(hi.size, lo.size))
            if (n < 2) return
            val path = Path()
            for (i in 0 until n) {
                // A null quantile ends the band early through return, so that band is not drawn at
                // all.
                val v = hi[i] ?: return
                if (i == 0) path.moveTo(xOf(tOf(ts[i])), yOf(v)) else path.lineTo(xOf(tOf(ts[i])), yOf(v))
            }
            for (i in n - 1 downTo 0) {
                val v = lo[i] ?: return
                path.lineTo(xOf(tOf(ts[i])), yOf(v))
            }
            path.close()
            drawPath(path, col.copy(alpha = alpha), style = Fill)
        }
        band(hc.q90, hc.q10, 0.10f)
        band(hc.q75, hc.q25, 0.16f)
        // median
        val mpath = Path(); var first = true
        // Unlike the bands, the median skips null points and keeps drawing.
        val n = minOf(ts.size, hc.q50.size)
        for (i in 0 until n) {
            val v = hc.q50[i] ?: continue
            if (first) { mpath.moveTo(xOf(tOf(ts[i])), yOf(v)); first = false } else mpath.lineTo(xOf(tOf(ts[i])), yOf(v))
        }
        drawPath(mpath, col, style = Stroke(width = 1f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))))
    }
    // earnings vertical
    for (e in o.vlines) {
        // Each entry becomes a full-height dashed vertical line at its time.
        val t = e.tNum ?: continue
        val x = xOf(tOf(t))
        drawLine(roleColor("earn_next"), Offset(x, 0f), Offset(x, ph), strokeWidth = 1f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
    }
}

private fun DrawScope.drawFrontOverlays(
    o: Overlay, s: Snapshot, bars: List<Bar>,
    xOf: (Double) -> Float, yOf: (Double) -> Float, tOf: (Double) -> Double,
    pw: Float, bw: Float, tm: TextMeasurer
) {
    // polylines
    for (pl in o.polylines) {
        // Points missing a coordinate are skipped and the line joins the next valid point.
        val path = Path(); var first = true
        for (pt in pl.points) {
            val x = pt.getOrNull(0) ?: continue; val y = pt.getOrNull(1) ?: continue
            if (first) { path.moveTo(xOf(tOf(x)), yOf(y)); first = false } else path.lineTo(xOf(tOf(x)), yOf(y))
        }
        drawPath(path, roleColor(pl.role), style = Stroke(width = 1.2f,
            pathEffect = if (pl.dashed) PathEffect.dashPathEffect(floatArrayOf(6f, 4f)) else null))
    }
    // markers
    val byT = HashMap<Long, Bar>(bars.size * 2)
    for (b in bars) byT[b.t] = b
    // The marker is 90% of the slot width, held between 5 and 14 px.
    val markerSize = (bw * 0.9f).coerceIn(5f, 14f)
    val tinyLbl = TextStyle(fontSize = 8.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
    for (mk in o.markers) {
        val t = mk.points[0].getOrNull(0) ?: continue
        val bar = byT[t.toLong()] ?: continue
        val x = xOf(tOf(t))
        val col = roleColor(mk.role)
        val isSell = mk.side == "SELL"
        val path = Path()
        val y: Float
        // SELL triangles sit 3px above the high with the tip pointing down at the bar; other sides
        // sit 3px below the low, tip up.
        if (isSell) {
            y = yOf(bar.h) - 3
            path.moveTo(x, y); path.lineTo(x - markerSize / 2, y - markerSize); path.lineTo(x + markerSize / 2, y - markerSize)
        } else {
            y = yOf(bar.l) + 3
            path.moveTo(x, y); path.lineTo(x - markerSize / 2, y + markerSize); path.lineTo(x + markerSize / 2, y + markerSize)
        }
        path.close()
        drawPath(path, col, style = Fill)
        val label = OverlayBuilder.markerText(mk)
        // Labels are drawn only when slots are wider than 4px, so they are left out once the bars
        // get narrow.
        if (label.isNotEmpty() && bw > 4f) {
            val tl = tm.measure(label, tinyLbl.copy(color = col))
            val ty = if (isSell) yOf(bar.h) - 3 - markerSize - tl.size.height else yOf(bar.l) + 3 + markerSize
            drawText(tl, topLeft = Offset(x - tl.size.width / 2, ty))
        }
    }
    // events (squares)
    for (ev in o.events) {
        val t = ev.tNum ?: continue
        val bar = byT[t.toLong()] ?: continue
        val x = xOf(tOf(t))
        // Downgrades and insider sells go above the high and other events below the low; the
        // square is two-thirds of the marker size and centred on the bar.
        val y = if (ev.kind in setOf("downgrade", "insider_sell")) yOf(bar.h) - markerSize - 4 else yOf(bar.l) + 4
        val side = 2 * markerSize / 3
        drawRect(roleColor(ev.role), topLeft = Offset(x - markerSize / 3, y), size = Size(side, side))
    }
}
