/*
 * Defines a serializable record of a headline, reasons, contradictions, an invalidation and a
 * source.
 */
package com.daltelix.app.data

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding succeeds when any field is missing from the input.
 */
@Serializable
data class SnapText(
    val headline: String? = null,
    val reasons: List<String> = emptyList(),
    val contradictions: List<String> = emptyList(),
    val invalidation: String? = null,
    val source: String? = null
)
