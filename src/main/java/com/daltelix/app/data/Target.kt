/*
 * Describes one price target decoded from JSON; every field defaults to null, so absent keys
 * decode without error, and hitProb fields use snake_case keys.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Target(
    val tag: String? = null,
    val price: Double? = null,
    val pct: Double? = null,
    val rr: Double? = null,
    @SerialName("hit_prob_heuristic") val hitProb: Double? = null,
    @SerialName("hit_prob_reason") val hitProbReason: String? = null
)
