package com.daltelix.app.data

import kotlinx.serialization.Serializable

/**
 * Chance each plan target is hit before the stop; targets are filled when status is "OK".
 */
@Serializable
data class PlanProbability(
    val status: String? = null,
    val reason: String? = null,
    val targets: List<PlanTargetProb> = emptyList(),
)
