package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Next earnings date and estimated EPS; both fields are optional.
 */
@Serializable
data class NextEarnings(
    val date: String? = null,
    @SerialName("eps_estimated") val epsEstimated: Double? = null,
)
