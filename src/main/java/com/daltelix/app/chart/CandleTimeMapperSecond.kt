package com.daltelix.app.chart

import com.daltelix.app.data.Snapshot

/** Maps a position to a time value using the candle times of the second canvas. */
class CandleTimeMapperSecond(
    private val times: LongArray, private val snapshot: Snapshot
) : (Double) -> Double {
    /**
     * Same helper call as the first canvas, so time lookup matches between canvases.
     */
    override fun invoke(i: Double): Double = CandleChartHelper.invokeT(times, snapshot, i)
}
