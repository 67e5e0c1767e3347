package com.daltelix.app.chart

import com.daltelix.app.data.Snapshot

/** The chart's coordinate mappings, shared by the Candle*Mapper classes. */
object CandleChartHelper {
    fun invokeX(r: Range, plotW: Float, i: Double): Float = ChartMath.indexToX(i, r, plotW)
    fun invokeY(lo: Double, hi: Double, priceH: Float, p: Double): Float = ChartMath.priceToY(p, lo, hi, priceH)
    fun invokeT(times: LongArray, snapshot: Snapshot, t: Double): Double = ChartMath.idxOf(times, snapshot.barSeconds, t)
}
