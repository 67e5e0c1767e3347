/*
 * Reads an error body whose detail may be plain text or a list of field errors, and turns it into
 * one short reason.
 */
package com.daltelix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Maps a `{detail, code, feedback}` error body to a user-facing reason string. */
@Serializable
data class ApiError(
    val detail: JsonElement? = null,
    val code: String? = null,
    val feedback: PasswordFeedback? = null,
) {
    /**
     * A blank text detail, or a detail of any other shape, falls back to the status, giving "HTTP
     * 404" for a 404.
     */
    fun message(httpCode: Int): String = when (val d = detail) {
        is JsonPrimitive -> d.content.ifBlank { "HTTP $httpCode" }
        is JsonArray -> {
            val first = d.firstOrNull() as? JsonObject
            // Only the first entry is read, and the last item of its loc names the field:
            // ["body","email"] gives "email".
            val field = ((first?.get("loc") as? JsonArray)?.lastOrNull() as? JsonPrimitive)?.content ?: "invalid input"
            "Please check the fields: $field"
        }
        else -> "HTTP $httpCode"
    }
}
