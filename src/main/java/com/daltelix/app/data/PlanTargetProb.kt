/*
 * Serializable record of one plan target with optional tag, price and hit-before-stop probability.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON missing any of these keys still decodes.
 */
@Serializable
data class PlanTargetProb(
    val tag: String? = null,
    val price: Double? = null,
    @SerialName("p_hit_before_stop") val pHit: Double? = null,
)
