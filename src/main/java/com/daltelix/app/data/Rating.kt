/*
 * Carries an optional rating label and overall score, each null when missing, with the score read
 * from the overall_score key.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Rating(
    val rating: String? = null,
    @SerialName("overall_score") val overallScore: Double? = null,
)
