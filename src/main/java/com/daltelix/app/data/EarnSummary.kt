/*
 * Holds an earnings summary that kotlinx.serialization decodes from JSON, mapping snake_case keys
 * to camelCase properties.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON that omits any key still decodes.
 */
@Serializable
data class EarnSummary(
    val label: String? = null,
    @SerialName("eps_yoy_pct") val epsYoyPct: Double? = null,
    @SerialName("eps_surprise_pct") val epsSurprisePct: Double? = null,
    @SerialName("eps_beat") val epsBeat: Boolean? = null,
    @SerialName("sales_yoy_pct") val salesYoyPct: Double? = null,
    @SerialName("next_report") val nextReport: String? = null,
)
