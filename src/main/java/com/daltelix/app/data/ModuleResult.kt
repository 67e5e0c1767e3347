/*
 * Holds one module's result decoded from JSON with kotlinx.serialization, where snake_case keys
 * map to the camelCase properties. Every field has a default, so absent keys decode to null or an
 * empty list, and byDesign is computed from the free-form details object.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * byDesign is true only for a by_design primitive that reads as boolean true; for example
 * {"by_design": true} gives true, while missing details, a missing key, null, or an object value
 * all give false.
 */
@Serializable
data class ModuleResult(
    @SerialName("module_id")       val moduleId: String?  = null,
    val label: String?             = null,
    val version: String?           = null,
    val status: String?            = null,
    val direction: String?         = null,
    val summary: String?           = null,
    @SerialName("reason_codes")    val reasonCodes: List<String> = emptyList(),
    @SerialName("input_bar_end_utc") val inputBarEndUtc: String? = null,
    @SerialName("computed_at")     val computedAt: String? = null,
    val details: JsonObject?       = null,
) {
    /** by_design is inside details */
    val byDesign: Boolean
        get() = (details?.get("by_design") as? JsonPrimitive)?.booleanOrNull == true
}
