package com.daltelix.app.chart

/** Maps a value between [lo] and [hi] to a y coordinate within [priceH] on the second canvas. */
class CandleYMapperSecond(
    private val lo: Double, private val hi: Double, private val priceH: Float
) : (Double) -> Float {
    /**
     * Same helper call as the first canvas, so both canvases agree on y for equal inputs.
     */
    override fun invoke(p: Double): Float = CandleChartHelper.invokeY(lo, hi, priceH, p)
}
