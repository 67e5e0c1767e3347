/*
 * Carries source metadata decoded with kotlinx.serialization; every field defaults to null, so
 * absent keys still decode.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties read snake_case keys through SerialName; the others use their Kotlin names as
 * keys.
 */
@Serializable
data class DataSource(
    val feed: String?   = null,
    val delayed: Boolean? = null,
    val symbol: String? = null,
    @SerialName("source_timeframe") val sourceTimeframe: String? = null,
    val resampled: String? = null,
    @SerialName("closed_bars_used") val closedBarsUsed: Int? = null
)
