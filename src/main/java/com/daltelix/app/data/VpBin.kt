/*
 * Serializable price bin whose fields are all optional and default to null.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys price_lo and price_hi map to priceLo and priceHi.
 */
@Serializable
data class VpBin(
    val price: Double? = null,
    @SerialName("price_lo") val priceLo: Double? = null,
    @SerialName("price_hi") val priceHi: Double? = null,
    val volume: Double? = null,
    val zone: String? = null,
)
