/*
 * Defines a serializable data record whose fields all have defaults, so partial input can still
 * decode.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case keys such as cone_end map to camelCase properties, and coneEnd keeps keys whose value
 * is null.
 */
@Serializable
data class Hist(
    val status: String? = null,
    val reason: String? = null,
    val rows: Int? = null,
    val first: String? = null,
    val last: String? = null,
    @SerialName("n_analogs") val nAnalogs: Int? = null,
    val horizons: Map<String, HistHorizon> = emptyMap(),
    @SerialName("cone_end") val coneEnd: Map<String, Double?> = emptyMap(),
    @SerialName("context_note") val contextNote: String? = null,
    @SerialName("plan_probability") val planProbability: PlanProbability? = null,
)
