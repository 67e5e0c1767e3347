/*
 * Serializable news-volume figures, each null when its key is absent.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake-case JSON keys map via SerialName.
 */
@Serializable
data class NewsVolume(
    @SerialName("last_1d") val last1d: Int? = null,
    @SerialName("avg_per_day_90d") val avgPerDay90d: Double? = null,
    val spike: Boolean? = null,
)
