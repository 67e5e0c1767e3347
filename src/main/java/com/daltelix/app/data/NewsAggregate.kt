/*
 * Models a serialized news summary holding sentiment scores per 1, 7 and 30 day window.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any missing JSON key still decodes.
 */
@Serializable
data class NewsAggregate(
    @SerialName("1d") val d1: SentScore? = null,
    @SerialName("7d") val d7: SentScore? = null,
    @SerialName("30d") val d30: SentScore? = null,
    val volume: NewsVolume? = null,
    val label: String? = null,
)
