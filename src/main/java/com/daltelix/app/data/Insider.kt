/*
 * Kotlinx-serializable record whose absent keys decode as null; JSON key net_value fills netValue.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Insider(
    val buys: Int? = null,
    val sells: Int? = null,
    @SerialName("net_value") val netValue: Double? = null,
)
