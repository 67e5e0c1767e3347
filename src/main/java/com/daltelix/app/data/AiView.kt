package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * AI Analysis payload.
 *
 * When `status` marks the view as disabled, `reason` may say why. Every field is
 * optional so partial/empty views decode cleanly.
 */
@Serializable
data class AiView(
    val status: String? = null,
    val reason: String? = null,
    val stance: String? = null,
    val conviction: Int? = null,
    val headline: String? = null,
    val bullets: List<String> = emptyList(),
    val risks: List<String> = emptyList(),
    val catalysts: List<String> = emptyList(),
    val method: String? = null,
    @SerialName("generated_at_utc") val generatedAtUtc: String? = null,
)
