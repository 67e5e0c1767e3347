/*
 * Serializable holder for price-target figures; each field is nullable and defaults to null when
 * its key is missing.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only consensusVsPricePct uses a different serial key, consensus_vs_price_pct.
 */
@Serializable
data class PriceTarget(
    val high: Double? = null,
    val low: Double? = null,
    val consensus: Double? = null,
    val median: Double? = null,
    @SerialName("consensus_vs_price_pct") val consensusVsPricePct: Double? = null,
)
