/*
 * Holds one earnings record decoded with kotlinx.serialization, with two snake_case JSON keys
 * mapped to camelCase properties.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to null or an empty quarter list instead of
 * failing.
 */
@Serializable
data class EarningsTable(
    val status: String? = null,
    val reported: Int? = null,
    @SerialName("sales_unit") val salesUnit: String? = null,
    val summary: EarnSummary? = null,
    val badges: EarnBadges? = null,
    val quarters: List<Quarter> = emptyList(),
    @SerialName("source_note") val sourceNote: String? = null
)
