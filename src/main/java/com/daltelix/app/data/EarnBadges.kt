/*
 * Models optional badge values decoded by kotlinx.serialization, mapping snake_case keys to
 * camelCase properties.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let keys that are absent from the input decode without error.
 */
@Serializable
data class EarnBadges(
    val growing: Int? = null,
    @SerialName("growing_of") val growingOf: Int? = null,
    val beats: Int? = null,
    @SerialName("beats_of") val beatsOf: Int? = null,
    val accelerating: Boolean? = null,
)
