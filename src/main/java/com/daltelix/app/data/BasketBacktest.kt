package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Backtest results for the basket, with pooled statistics. */
@Serializable
data class BasketBacktest(
    @SerialName("generated_at_utc") val generatedAtUtc: String? = null,
    @SerialName("model_version")    val modelVersion: String? = null,
    @SerialName("basket")           val basket: List<String> = emptyList(),
    @SerialName("horizons_trading_days") val horizons: List<Int> = emptyList(),
    @SerialName("pooled")           val pooled: Map<String, PooledStats> = emptyMap(),
)
