/*
 * Holds the decoded reply to posting an analysis request; all six fields are nullable and default
 * to null, so a reply with any subset of keys decodes, and detail keeps arbitrary JSON unparsed.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AnalysisPostReply(
    @SerialName("analysis_id")
    val analysisId: String? = null,
    val status: String? = null,
    @SerialName("job_status")
    val jobStatus: String? = null,
    @SerialName("requested_id")
    val requestedId: String? = null,
    val detail: JsonElement? = null,
    val code: String? = null,
)
