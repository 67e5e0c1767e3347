/*
 * Holds pooled per-ticker trade statistics decoded from JSON with kotlinx.serialization, where
 * every field defaults to null so missing keys still decode.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName fixes the JSON key, so baseline is read from baseline_always_up_trade_weighted.
 */
@Serializable
data class PooledStats(
    val tickers: Int? = null,
    val trades: Int? = null,
    @SerialName("hit_rate") val hitRate: Double? = null,
    @SerialName("baseline_always_up_trade_weighted") val baseline: Double? = null,
    @SerialName("p_value") val pValue: Double? = null,
    val edge: Boolean? = null,
    @SerialName("edge_label") val edgeLabel: String? = null,
    @SerialName("brier_mean") val brierMean: Double? = null,
    @SerialName("brier_climatology_mean") val brierClimatologyMean: Double? = null,
)
