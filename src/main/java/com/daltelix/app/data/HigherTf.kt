/*
 * Serializable set of optional string fields describing one timeframe's bias, status and signal,
 * each null when absent.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HigherTf(
    val timeframe: String? = null,
    val bias: String? = null,
    val status: String? = null,
    @SerialName("last_closed_bar_utc") val lastClosedBarUtc: String? = null,
    val signal: String? = null,
)
