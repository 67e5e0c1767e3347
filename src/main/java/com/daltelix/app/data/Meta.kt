/*
 * Holds serializable metadata where each field has a default, so a decoded payload that omits any
 * key still builds, leaving that field null or empty.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps four snake_case keys to camelCase properties, and overlayRoles decodes a list of
 * string lists.
 */
@Serializable
data class Meta(
    val version: String? = null,
    val timeframes: List<String> = emptyList(),
    val sessions: List<String> = emptyList(),
    @SerialName("market_sessions") val marketSessions: Map<String, String> = emptyMap(),
    val username: String? = null,
    val role: String? = null,
    @SerialName("overlay_roles") val overlayRoles: List<List<String>> = emptyList(),
    @SerialName("default_overlays") val defaultOverlays: List<String> = emptyList(),
    @SerialName("pref_tz") val prefTz: List<String> = emptyList(),
)
