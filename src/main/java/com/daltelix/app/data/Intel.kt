/*
 * Models one serialized intel payload where every field has a default, so missing keys decode to
 * null or an empty list.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key sentiment_strip fills sentimentStrip, a list of rows whose numbers may be null.
 */
@Serializable
data class Intel(
    val status: String? = null,
    val reason: String? = null,
    val fundamentals: Fundamentals? = null,
    val news: News? = null,
    @SerialName("sentiment_strip") val sentimentStrip: List<List<Double?>> = emptyList(),
    val hist: Hist? = null,
)
