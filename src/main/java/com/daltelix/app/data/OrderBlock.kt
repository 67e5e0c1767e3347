/*
 * Serializable holder whose four fields all default to null, so absent keys still decode.
 */
package com.daltelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderBlock(
    val side: String? = null,
    val t: Double? = null,
    val top: Double? = null,
    val bottom: Double? = null
)
