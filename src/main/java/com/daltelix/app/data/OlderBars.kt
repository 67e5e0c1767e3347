/*
 * Serializable batch of raw bar rows, each a list of nullable doubles, that can be converted into
 * Bar values.
 */
package com.daltelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OlderBars(
    val symbol: String? = null,
    val timeframe: String? = null,
    val session: String? = null,
    val before: Long? = null,
    val n: Int? = null,
    val bars: List<List<Double?>> = emptyList(),
    val end: Boolean? = null,
) {
    /**
     * Rows for which Bar.fromRow returns null are skipped, so the result can be shorter than bars.
     */
    fun typed(): List<Bar> = bars.mapNotNull { Bar.fromRow(it) }
}
