package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Inputs the trade plan was built with; all optional.
 */
@Serializable
data class PlanInputs(
    @SerialName("horizon_bars") val horizonBars: Int? = null,
)
