/*
 * Serializable holder with an optional score and warning; suggestions default to an empty list
 * rather than null.
 */
package com.daltelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordFeedback(
    val score: Int? = null,
    val warning: String? = null,
    val suggestions: List<String> = emptyList()
)
