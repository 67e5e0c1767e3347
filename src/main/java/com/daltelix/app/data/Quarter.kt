/*
 * Holds one quarter's earnings, sales and margin figures decoded from JSON by
 * kotlinx.serialization, with snake_case keys mapped to camelCase properties.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an object missing any key still decodes, with absent figures as
 * null and a missing is_future as false.
 */
@Serializable
data class Quarter(
    val label: String? = null,
    @SerialName("fiscal_date") val fiscalDate: String? = null,
    @SerialName("report_date") val reportDate: String? = null,
    @SerialName("is_future") val isFuture: Boolean = false,
    val eps: Double? = null,
    @SerialName("eps_yoy_pct") val epsYoyPct: Double? = null,
    @SerialName("eps_surprise_pct") val epsSurprisePct: Double? = null,
    val sales: Double? = null,
    @SerialName("sales_yoy_pct") val salesYoyPct: Double? = null,
    @SerialName("gross_margin") val grossMargin: Double? = null,
)
