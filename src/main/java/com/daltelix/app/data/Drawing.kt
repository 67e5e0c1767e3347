package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * A drawing primitive. Every field is optional; a reader uses [type] to decide
 * which fields matter.
 *
 * `t` is polymorphic on the wire (a scalar x-index or a `[t1, t2]` pair),
 * so it is a raw [JsonElement] with [tNum]/[tList] helpers.
 */
@Serializable
data class Drawing(
    val type: String? = null,
    val layer: String? = null,
    val kind: String? = null,
    val role: String? = null,
    @SerialName("source_module") val sourceModule: String? = null,
    @SerialName("stable_id") val stableId: String? = null,

    // Time geometry. Polymorphic: a Number (hline/vline) or a [t1,t2] pair (zone).
    val t1: Double? = null,
    val t2: Double? = null,
    val t: JsonElement? = null,

    // Price geometry.
    val price: Double? = null,
    val top: Double? = null,
    val bottom: Double? = null,
    /** Connected polyline vertices, [bar_index, price]. */
    val points: List<List<Double?>> = emptyList(),

    // Labels & appearance.
    val label: String? = null,
    val text: String? = null,
    val side: String? = null,
    val style: JsonObject? = null,
    @SerialName("axis_tag") val axisTag: Boolean? = null,

    // Volume profile.
    val bins: List<VpBin> = emptyList(),
    @SerialName("max_volume") val maxVolume: Double? = null,
    val poc: Double? = null,
    @SerialName("max_width_bars") val maxWidthBars: Double? = null,

    // Bands (price levels).
    val low: Double? = null,
    val median: Double? = null,
    val consensus: Double? = null,
    val high: Double? = null,

    // Forecast quantile fans — one price per horizon point per band.
    val q10: List<Double?> = emptyList(),
    val q25: List<Double?> = emptyList(),
    val q50: List<Double?> = emptyList(),
    val q75: List<Double?> = emptyList(),
    val q90: List<Double?> = emptyList(),

    // Order blocks.
    @SerialName("order_blocks") val orderBlocks: List<OrderBlock> = emptyList(),

    // Economic calendar.
    val date: String? = null,
    val importance: Double? = null,
) {
    /** Scalar x-index of a level/vline, or null when `t` is not a number. */
    val tNum: Double?
        get() = (t as? JsonPrimitive)?.doubleOrNull

    /** Numeric items of `t` when it is an array, or an empty list otherwise. */
    val tList: List<Double>
        get() = (t as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull } ?: emptyList()

    /** `style.color` as a string, or null. */
    val color: String?
        get() = style?.get("color")?.let { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }

    /** Whether `style.dash` is true (dashed/dotted stroke). */
    val dashed: Boolean
        get() = (style?.get("dash") as? JsonPrimitive)?.booleanOrNull == true
}
