package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable preferences, e.g.:
 *   {
 *     "ticker":   "SPY",
 *     "timeframe":"1D",
 *     "session":  "live",
 *     "overlays": ["VWAP"],
 *     "tz":       "America/New_York",
 *     "auto_refresh": true
 *   }
 * All fields optional and default to null.
 */
@Serializable
data class Prefs(
    val ticker: String? = null,
    val timeframe: String? = null,
    val session: String? = null,
    val overlays: List<String>? = null,
    val tz: String? = null,
    @SerialName("auto_refresh") val autoRefresh: Boolean? = null,
)
