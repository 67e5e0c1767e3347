package com.daltelix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Analysis snapshot as served by the backend. Fields absent from the payload
 *  deserialize to their defaults. */
@Serializable
data class Snapshot(
    @SerialName("analysis_id") val analysisId: String = "",
    @SerialName("schema_version") val schemaVersion: String? = null,
    @SerialName("generated_at_utc") val generatedAtUtc: String? = null,
    @SerialName("display_ticker") val displayTicker: String = "",
    @SerialName("asset_class") val assetClass: String? = null,
    @SerialName("volume_available") val volumeAvailable: Boolean? = null,
    val timeframe: String = "",
    val session: String = "regular",
    @SerialName("market_state") val marketState: String? = null,
    @SerialName("last_closed_bar_utc") val lastClosedBarUtc: String? = null,
    @SerialName("last_closed_bar_close_utc") val lastClosedBarCloseUtc: String? = null,
    @SerialName("data_source") val dataSource: DataSource? = null,
    @SerialName("adjustment_policy") val adjustmentPolicy: String? = null,
    @SerialName("overall_status") val overallStatus: String? = null,
    val price: PriceInfo? = null,
    val direction: String? = null,
    @SerialName("confidence_heuristic") val confidence: Int? = null,
    @SerialName("module_results") val moduleResults: List<ModuleResult> = emptyList(),
    val drawings: List<Drawing> = emptyList(),
    /** Prediction overlay layers keyed by name. Loosely typed because the payload
     *  is heterogeneous. */
    val layers: Map<String, JsonElement> = emptyMap(),
    /** Execution overlay. */
    @SerialName("trade_plan") val tradePlan: TradePlan? = null,
    /** Higher-timeframe context. */
    @SerialName("higher_timeframes") val higherTimeframes: List<HigherTf> = emptyList(),
    val consensus: Consensus? = null,
    val text: SnapText? = null,
    val warnings: List<Warning> = emptyList(),
    /** Last closed bars as numeric rows, turned into bars by [Bar.fromRow]. */
    val candles: List<List<Double?>> = emptyList(),
    /** Bar still forming. */
    @SerialName("forming_bar") val formingBar: Bar? = null,
    /** Server-computed indicator series keyed by series name. */
    val series: Map<String, List<List<Double?>>> = emptyMap(),
    /** Bar width in seconds. */
    @SerialName("bar_seconds") val barSeconds: Long = 86400L,
    @SerialName("version_manifest") val versionManifest: VersionManifest? = null,
    val disclaimer: String? = null,
    val intel: Intel? = null,
    /** Status of the server-side refresh job. */
    @SerialName("job_status") val jobStatus: String? = null,
    /** Server-side model reasoning. */
    val ai: AiView? = null,
    @SerialName("requested_id") val requestedId: String? = null,
) {
    // Rows for which Bar.fromRow returns null are dropped rather than failing the whole list, so
    // the result can be shorter than candles and never holds a null entry. An empty candles list,
    // which is also the default when the payload omits it, yields an empty list. The forming bar
    // is never included here; it stays in formingBar. The list is rebuilt on every call, so
    // callers that use it repeatedly should keep the result instead of calling this again.
    fun bars(): List<Bar> = candles.mapNotNull { Bar.fromRow(it) }
}
