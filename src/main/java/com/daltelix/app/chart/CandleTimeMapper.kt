package com.daltelix.app.chart

import com.daltelix.app.data.Snapshot

/** Maps a position to a time value using the candle times of the price canvas. */
class CandleTimeMapper(
    private val times: LongArray, private val snapshot: Snapshot
) : (Double) -> Double {
    /**
     * Delegates to the shared helper with both the times and the snapshot, keeping both canvases'
     * time lookups identical.
     */
    override fun invoke(i: Double): Double = CandleChartHelper.tOf(times, snapshot, i)
}
