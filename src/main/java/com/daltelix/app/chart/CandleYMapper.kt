package com.daltelix.app.chart

/** Maps a price between [lo] and [hi] to a y coordinate within [priceH] on the price canvas. */
class CandleYMapper(
    private val lo: Double, private val hi: Double, private val priceH: Float
) : (Double) -> Float {
    /**
     * Delegates to the shared helper; the same lo, hi and priceH give the same y on either canvas.
     */
    override fun invoke(p: Double): Float = CandleChartHelper.yOf(lo, hi, priceH, p)
}
