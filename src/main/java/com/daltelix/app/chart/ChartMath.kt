package com.daltelix.app.chart

import com.daltelix.app.data.Bar
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

/**
 * Logica pura del grafico (sin dependencias de Android):
 * - viewport en unidades-barra con margen derecho
 * - autoescala con margen fijo arriba/abajo
 * - estiramiento vertical 0.1..20x
 * - ticks "bonitos" y anti-colision de etiquetas laterales
 */
object ChartMath {

    const val MIN_BARS = 10.0

    /** Margen de velas a la derecha: max(3, frac·n) en movil, frac·vel. en tablet. */
    fun roomBars(n: Int, phone: Boolean): Int =
        if (phone) max(3, ceil(n * 0.04).toInt())
        else max(2, floor((n * 0.06) / 0.94).toInt() - 1)

    /** Vista inicial "reset": encaja la sesion visible + margen derecho; paso = 1 barra. */
    fun initialRange(lastClosed: Int, lastIdx: Int, barsShown: Int, phone: Boolean): Range {
        val start = max(0, lastClosed - barsShown + 1)
        // The margin is sized from the visible bars plus the forming ones past lastClosed.
        val to = lastIdx + 0.5 + roomBars(lastIdx - lastClosed + barsShown, phone)
        return Range(start - 0.5, to)
    }

    /** Aplica zoom con ancla (0..1 = izquierda..derecha), sin invertir ni salirse de limites. */
    fun zoom(r: Range, factor: Double, focal: Double = 0.5, maxSpan: Double = Double.MAX_VALUE): Range {
        // The span never drops below MIN_BARS. The max keeps the bounds ordered when maxSpan <
        // MIN_BARS.
        val span = (r.span * factor).coerceIn(MIN_BARS, max(MIN_BARS, maxSpan))
        val f = focal.coerceIn(0.0, 1.0)
        val anchor = r.from + r.span * f
        // The anchor keeps its relative position. For example, 0..100 with factor 0.5 and focal
        // 1.0 gives 50..100.
        return Range(anchor - f * span, anchor - f * span + span)
    }

    fun pan(r: Range, bars: Double) = Range(r.from - bars, r.to - bars)

    /** Acota el viewport: nunca mas a la derecha que la ultima barra+margen, nunca vacio. */
    fun clamp(r: Range, count: Int, room: Int, keep: Int = 5): Range {
        if (count <= 0) return r
        val maxTo = (count - 1) + room + 0.5
        val minTo = (minOf(keep, count)) - 0.5
        var dx = 0.0
        // Only a shift is applied, so the span is preserved.
        if (r.to > maxTo) dx = maxTo - r.to
        else if (r.to < minTo) dx = minTo - r.to
        return Range(r.from + dx, r.to + dx)
    }

    /** Barras QUE TOCAN el viewport, incluidas las parciales de los bordes. */
    fun visibleIndices(r: Range, count: Int): IntRange {
        if (count == 0) return IntRange.EMPTY
        // Bar i covers i-0.5..i+0.5, so the first bar touching from = 3.2 is ceil(2.7) = 3.
        val first = max(0, ceil(r.from - 0.5).toInt())
        val last = minOf(count - 1, floor(r.to + 0.5).toInt())
        return if (first > last) IntRange.EMPTY else first..last
    }

    /** Barras con CENTRO dentro del viewport (autoescala y ejes: ignoran las
     *  parciales de los bordes). */
    fun centerIndices(r: Range, count: Int): IntRange {
        if (count == 0) return IntRange.EMPTY
        // With from = 3.2 the first bar whose center is inside is 4. Bar 3 is partial and is left
        // out of the scale.
        val first = max(0, ceil(r.from).toInt())
        val last = minOf(count - 1, floor(r.to).toInt())
        return if (first > last) IntRange.EMPTY else first..last
    }

    /** Amplia lo/hi con los precios extra cercanos (dentro de SCALE_NEAR del rango);
     *  ignora null, NaN e infinitos. */
    fun scaleLevels(lo: Double, hi: Double, prices: Collection<Double?>): Pair<Double, Double> {
        // If hi == lo, the span falls back to 1% of |hi|, and to 1.0 when both are zero, so a flat
        // range can still take nearby prices.
        val span = (hi - lo).takeIf { it != 0.0 } ?: (abs(hi) * 0.01).takeIf { it != 0.0 } ?: 1.0
        val limit = span * SCALE_NEAR
        var l = lo
        var h = hi
        prices.forEach { p ->
            if (p != null && !p.isNaN() && !p.isInfinite() && p >= lo - limit && p <= hi + limit) {
                l = minOf(l, p); h = maxOf(h, p)
            }
        }
        return l to h
    }

    /** Autoescala: MIN/MAX de velas con CENTRO en el viewport + extras cercanos,
     *  estirado con [stretch] y con padding FIJO arriba/abajo. null si no hay barras. */
    fun autoscale(bars: List<Bar>, r: Range,
                  near: Collection<Double?> = emptyList(), stretch: Double = 1.0): Pair<Double, Double>? {
        val visible = centerIndices(r, bars.size)
        if (visible.isEmpty()) return null
        var lo = Double.MAX_VALUE; var hi = -Double.MAX_VALUE
        for (i in visible) {
            val bar = bars[i]
            lo = minOf(lo, bar.l); hi = maxOf(hi, bar.h)
        }
        val key = scaleLevels(lo, hi, near)
        lo = key.first; hi = key.second
        // A flat range gets 0.5% of |lo| (at least 0.01) on each side so that priceToY does not
        // divide by zero.
        if (hi - lo <= 0) { val pad = maxOf(abs(lo) * 0.005, 0.01); lo -= pad; hi += pad }
        // estiramiento alrededor del punto medio (0.1..20x)
        val mid = (lo + hi) / 2
        val half = (hi - lo) / 2
        val s = stretch.coerceIn(0.1, 20.0)
        val ld = mid - half * s; val hd = mid + half * s
        // The padding is fixed: 0.86 plus the bottom margin of 0.08 and the top margin of 0.06
        // makes 1. For example, a stretched span of 86 gives free = 100, which adds 8 below and 6
        // above.
        val free = (hd - ld) / 0.86    // el 14% restante es el margen fijo arriba+abajo
        return (ld - free * MARGIN_BOTTOM) to (hd + free * MARGIN_TOP)
    }

    const val MARGIN_BOTTOM = 0.08
    const val MARGIN_TOP = 0.06
    /** Cercania (fraccion del rango) dentro de la cual un precio extra amplia la escala. */
    const val SCALE_NEAR = 0.08

    const val AXIS_MAX_FRAC = 0.18

    fun indexToX(i: Double, r: Range, width: Float) = ((i - r.from) / r.span * width).toFloat()
    fun xToIndex(x: Float, r: Range, width: Float) = r.from + x.toDouble() / width * r.span

    fun priceToY(p: Double, lo: Double, hi: Double, height: Float) = ((hi - p) / (hi - lo) * height).toFloat()
    fun yToPrice(y: Float, lo: Double, hi: Double, height: Float) = hi - y.toDouble() / height * (hi - lo)

    /** Estiramiento vertical por arrastre: se duplica por cada medio alto de panel,
     *  acotado a 0.1..20x. */
    fun stretchBy(stretch: Double, dyPx: Float, heightPx: Float) =
        (stretch * 2.0.pow(dyPx / maxOf(1f, heightPx) * 2.0))
            .coerceIn(0.1, 20.0)

    /** Índice FRACCIONARIO de un instante en el eje (agujeros vacíos interpolados). */
    fun idxOf(times: LongArray, step: Long, t: Double): Double {
        if (times.isEmpty()) return 0.0
        val lastT = times.last().toDouble()
        // Past the last bar, the index continues linearly in step units, so future times map to
        // the right margin.
        if (t >= lastT) return (times.size - 1) + (t - lastT) / step
        var lo = 0; var hi = times.size - 1
        // This finds the last index whose time is <= t. Rounding mid up keeps lo = mid from
        // looping forever once hi = lo + 1.
        while (lo < hi) { val mid = (lo + hi + 1) ushr 1; if (times[mid] <= t) lo = mid else hi = mid - 1 }
        // Instants before the first bar give a negative fractional index measured in steps from
        // times[0].
        return if (times[lo] > t) -((times[0] - t) / step)
        else lo + (t - times[lo]) / (times[lo + 1] - times[lo])
    }

    /** Merge TOLERANTE del live: reemplaza o añade la ultima barra. */
    fun mergeLive(bars: List<Bar>, live: Bar?): List<Bar> {
        // With no stored bars, a live bar alone becomes the whole list.
        if (live == null || bars.isEmpty()) return if (live != null && bars.isEmpty()) listOf(live) else bars
        val last = bars.last()
        return when {
            live.t == last.t -> bars.dropLast(1) + live
            live.t > last.t -> bars + live
            else -> bars                                  // live viejo → cerrada gana
        }
    }

    /** Vela en formación ALARGADA hasta el precio en vivo. */
    fun widenForming(f: Bar, price: Double) =
        f.copy(h = maxOf(f.h, price), l = minOf(f.l, price), c = price)

    /** Antepone SOLO barras anteriores a la 1ª (nunca duplica). */
    fun prepend(older: List<Bar>, bars: List<Bar>): List<Bar> {
        val first = bars.firstOrNull()?.t ?: Long.MAX_VALUE
        // Only older bars strictly before the first existing time are kept, so equal timestamps
        // are dropped.
        return older.filter { it.t < first }.sortedBy { it.t } + bars
    }

    /** Ticks "bonitos" (1/2/2.5/5×10^k). */
    fun niceTicks(lo: Double, hi: Double, target: Int = 6): List<Double> {
        if (!(hi > lo)) return emptyList()
        val raw = (hi - lo) / max(1, target)
        val mag = 10.0.pow(floor(log10(raw)))
        // The 10.0 entry guarantees a match, since raw < 10·mag. For example, raw 3.7 gives mag 1
        // and step 5.
        val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0).map { it * mag }.first { it >= raw }
        val out = ArrayList<Double>()
        var v = ceil(lo / step) * step
        // The 1e-9 tolerance keeps hi as a tick despite accumulated rounding in v.
        while (v <= hi + 1e-9) { out.add(v); v += step }
        return out
    }

    /** Centros Y de etiquetas de precio apiladas (alto fijo): empuja hacia abajo las
     *  que chocan y re-compacta si se desbordaron. */
    fun stackTags(ys: List<Float>, tagH: Float, height: Float): List<Float> {
        if (ys.isEmpty()) return emptyList()
        val order = ys.indices.sortedBy { ys[it] }
        val placed = FloatArray(ys.size)
        var prev = -Float.MAX_VALUE
        // Tags are placed in ascending y order, each at least tagH below the previous one.
        for (i in order) { val y = maxOf(ys[i], prev + tagH); placed[i] = y; prev = y }
        val overflow = (placed.maxOrNull() ?: 0f) + tagH / 2 - height
        if (overflow > 0) {
            var bound = Float.MAX_VALUE
            for (i in order.reversed()) {
                // This walks from the lowest tag upward, lifting each one by the overflow while
                // keeping tagH spacing below the one already placed, and never going above tagH/2.
                val y = maxOf(tagH / 2, minOf(placed[i] - overflow, bound - tagH))
                placed[i] = y; bound = y
            }
        }
        return placed.toList()
    }

    /** SMA rodante Double (null hasta tener n barras). */
    fun sma(values: List<Double?>, n: Int): List<Double?> {
        val out = ArrayList<Double?>(values.size)
        val buf = ArrayDeque<Double>()
        var sum = 0.0
        for (v0 in values) {
            // A null counts as 0, so it still fills a window slot.
            val v = v0 ?: 0.0
            buf.addLast(v); sum += v
            // The buffer never holds more than n values, and sum matches its contents.
            if (buf.size > n) sum -= buf.removeFirst()
            out.add(if (buf.size == n) sum / n else null)
        }
        return out
    }
}
