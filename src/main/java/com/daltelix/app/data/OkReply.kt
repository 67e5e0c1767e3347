package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Generic acknowledgement reply; every field is optional.
 */
@Serializable
data class OkReply(
    val ok: Boolean? = null,
    val rotated: Boolean? = null,
    @SerialName("sessions_revoked") val sessionsRevoked: Int? = null,
)
