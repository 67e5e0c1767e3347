package com.daltelix.app.chart

/** Visible window in bar coordinates (bar i covers i-0.5..i+0.5). */
data class Range(val from: Double, val to: Double) {
    val span: Double get() = to - from
}
