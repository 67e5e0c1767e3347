/*
 * Serializable signup reply whose four fields each default to null when missing from input.
 */
package com.daltelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SignupReply(
    val ok: Boolean? = null,
    val status: String? = null,
    val username: String? = null,
    val message: String? = null,
)
