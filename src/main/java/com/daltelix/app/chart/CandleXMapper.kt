package com.daltelix.app.chart

/** Maps a value to an x coordinate within the plot width of the price canvas. */
class CandleXMapper(private val r: Range, private val plotW: Float) : (Double) -> Float {
    /**
     * Delegates to the shared helper, so the first and second canvases map x identically for the
     * same range and width.
     */
    override fun invoke(value: Double): Float = CandleChartHelper.xOf(r, plotW, value)
}
