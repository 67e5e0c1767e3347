package com.daltelix.app.chart

import com.daltelix.app.data.Snapshot

/** The chart's coordinate mappings, shared by the Candle*Mapper classes. */
object CandleChartHelper {
    fun xOf(r: Range, plotW: Float, i: Double): Float = ChartMath.indexToX(i, r, plotW)
    fun yOf(lo: Double, hi: Double, priceH: Float, p: Double): Float = ChartMath.priceToY(p, lo, hi, priceH)
    fun tOf(times: LongArray, snapshot: Snapshot, t: Double): Double = ChartMath.idxOf(times, snapshot.barSeconds, t)
}
