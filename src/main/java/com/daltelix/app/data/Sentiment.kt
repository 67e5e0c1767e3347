/*
 * Serializable holder for an optional score and label; fields missing from input decode to null.
 */
package com.daltelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Sentiment(
    val score: Double? = null,
    val label: String? = null,
)
