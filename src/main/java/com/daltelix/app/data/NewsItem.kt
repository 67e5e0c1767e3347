/*
 * Serializable news entry whose fields all default to null when absent.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key published_et fills publishedEt.
 */
@Serializable
data class NewsItem(
    val id: String? = null,
    @SerialName("published_et") val publishedEt: String? = null,
    val publisher: String? = null,
    val title: String? = null,
    val url: String? = null,
    val sentiment: Sentiment? = null,
)
