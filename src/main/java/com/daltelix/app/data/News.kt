/*
 * Serializable holder for a news payload: status fields, an optional aggregate and a list of
 * items.
 */
package com.daltelix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each as optional; absent keys become null or an
 * empty list.
 */
@Serializable
data class News(
    val status: String? = null,
    val reason: String? = null,
    val symbol: String? = null,
    val proxy: Boolean? = null,
    val aggregate: NewsAggregate? = null,
    val items: List<NewsItem> = emptyList(),
)
