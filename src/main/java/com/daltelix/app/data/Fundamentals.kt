/*
 * Holds a fundamentals JSON payload decoded with kotlinx.serialization; every field defaults, so
 * absent keys become null or an empty map, and snake_case keys map through SerialName.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Ratios stay raw JsonElement values so mixed types decode; ratio() yields null for objects,
 * arrays or JSON null, while a quoted "1.5" still parses to 1.5.
 */
@Serializable
data class Fundamentals(
    val status: String? = null,
    val reason: String? = null,
    val kind: String? = null,
    val rating: Rating? = null,
    @SerialName("price_target") val priceTarget: PriceTarget? = null,
    @SerialName("next_earnings") val nextEarnings: NextEarnings? = null,
    @SerialName("last_earnings") val lastEarnings: LastEarnings? = null,
    @SerialName("earnings_table") val earningsTable: EarningsTable? = null,
    @SerialName("grades_90d") val grades90d: Grades? = null,
    @SerialName("insider_90d") val insider90d: Insider? = null,
    val ratios: Map<String, JsonElement> = emptyMap(),
) {
    // Numeric value of a ratio, or null when missing or not a number.
    fun ratio(key: String): Double? = (ratios[key] as? JsonPrimitive)?.doubleOrNull
}
