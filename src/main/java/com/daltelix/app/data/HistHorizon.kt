/*
 * Kotlinx-serializable record whose absent keys decode as null; JSON key p_up fills pUp.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HistHorizon(
    @SerialName("p_up") val pUp: Double? = null,
    val call: String? = null,
    val backtest: HistBacktest? = null,
)
