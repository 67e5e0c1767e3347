/*
 * Decoded price figures read from snake_case JSON keys; each is nullable and stays null when its
 * key is absent.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PriceInfo(
    @SerialName("last_close") val lastClose: Double? = null,
    @SerialName("prev_close") val prevClose: Double? = null,
    @SerialName("change_pct") val changePct: Double? = null
)
