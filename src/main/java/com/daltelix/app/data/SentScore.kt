/*
 * Serializable pair of an optional score and an optional n, each null when the key is missing.
 */
package com.daltelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SentScore(val score: Double? = null, val n: Int? = null)
