/*
 * Decoded preferences reply in which every key is optional: a missing key becomes null, and a
 * missing default_overlays becomes an empty list.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrefsReply(
    val ok: Boolean? = null,
    val username: String? = null,
    val role: String? = null,
    val prefs: Prefs? = null,
    @SerialName("default_overlays") val defaultOverlays: List<String> = emptyList()
)
