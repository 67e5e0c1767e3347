package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Last reported earnings: date, actual and estimated EPS and the surprise in percent; all optional.
 */
@Serializable
data class LastEarnings(
    val date: String? = null,
    @SerialName("eps_actual") val epsActual: Double? = null,
    @SerialName("eps_estimated") val epsEstimated: Double? = null,
    @SerialName("surprise_pct") val surprisePct: Double? = null,
)
