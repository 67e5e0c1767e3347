/*
 * Describes a trade plan decoded with kotlinx.serialization; snake_case keys map to properties,
 * and every property has a default, so absent keys decode without error.
 */
package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TradePlan(
    val status: String? = null,
    val action: String? = null,
    val direction: String? = null,
    val reasons: List<String> = emptyList(),
    @SerialName("entry_zone") val entryZone: List<Double?>? = null,
    @SerialName("entry_condition") val entryCondition: String? = null,
    val stop: Double? = null,
    @SerialName("stop_pct") val stopPct: Double? = null,
    val invalidation: String? = null,
    val targets: List<Target> = emptyList(),
    @SerialName("rr_primary") val rrPrimary: Double? = null,
    @SerialName("rr_floor") val rrFloor: Double? = null,
    val inputs: PlanInputs? = null
) {
    /**
     * Taken by position via getOrNull, so a null, empty or short list gives null instead of
     * throwing; [1.5] yields entryLo 1.5, entryHi null.
     */
    val entryLo: Double? get() = entryZone?.getOrNull(0)
    val entryHi: Double? get() = entryZone?.getOrNull(1)
}
