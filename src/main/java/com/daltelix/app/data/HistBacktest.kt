/*
 * Holds a backtest summary decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties; every property has a default, so absent keys decode to null.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent test_period decodes to an empty list, not null.
 */
@Serializable
data class HistBacktest(
    val status: String? = null,
    @SerialName("test_period") val testPeriod: List<String> = emptyList(),
    val trades: Int? = null,
    @SerialName("hit_rate") val hitRate: Double? = null,
    @SerialName("baseline_always_up") val baselineAlwaysUp: Double? = null,
    @SerialName("p_value") val pValue: Double? = null,
    val edge: Boolean? = null,
    @SerialName("edge_label") val edgeLabel: String? = null,
    val brier: Double? = null,
)
