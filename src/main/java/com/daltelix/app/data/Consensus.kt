package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `consensus` payload. Every field is optional, so a missing or partial
 * payload still deserializes.
 */
@Serializable
data class Consensus(
    val status: String? = null,
    val reason: String? = null,
    val note: String? = null,
    @SerialName("module_direction_count") val moduleDirectionCount: Map<String, Int> = emptyMap(),
)
