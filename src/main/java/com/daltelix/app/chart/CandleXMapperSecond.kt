package com.daltelix.app.chart

/** Maps a value to an x coordinate within the plot width of the second canvas. */
class CandleXMapperSecond(private val r: Range, private val plotW: Float) : (Double) -> Float {
    /**
     * Same helper call as the first canvas, so both canvases agree on x for equal inputs.
     */
    override fun invoke(value: Double): Float = CandleChartHelper.invokeX(r, plotW, value)
}
