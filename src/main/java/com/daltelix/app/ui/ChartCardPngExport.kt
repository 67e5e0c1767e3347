/*
 * Requests a 1200 by 675 PNG of the chart from the API, covering the time span of the currently
 * visible bars and only the roles that are shown, then saves or shares it depending on save. The
 * note state shows progress, then the result or the error.
 */
package com.daltelix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.daltelix.app.chart.ChartMath
import com.daltelix.app.chart.Range
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.ApiResult
import com.daltelix.app.data.Bar
import com.daltelix.app.data.Snapshot
import com.daltelix.app.domain.Roles
import com.daltelix.app.share.ShareHelper
import java.time.ZoneId

internal suspend fun chartCardPngExport(
    vm: ChartViewModel,
    defRange: () -> Range,
    closed: Int,
    bars: List<Bar>,
    s: Snapshot,
    shown: (String) -> Boolean,
    api: ApiClient,
    save: Boolean,
    ctx: Context,
    note: MutableState<String>,
) {
    setNote(note, "Preparing image...")
    val range = vm.range ?: defRange()
    val visible = ChartMath.visibleIndices(range, closed)
    // With no visible bars, start and end stay null and are passed that way to the request.
    val start = if (visible.isEmpty()) null else bars[visible.first].t
    val end = if (visible.isEmpty()) null else bars[visible.last].t
    val roles = Roles.entries(s).map { it.role }.filter { shown(it) }
    // Map the chosen display time zone to a zone id for the rendered image.
    val zone = when (vm.tz) {
        "ET" -> "America/New_York"
        "UTC" -> "UTC"
        else -> ZoneId.systemDefault().id
    }
    when (val r = api.chartPng(s.analysisId, 1200, 675, roles, start, end, zone)) {
        is ApiResult.Ok -> {
            // Slashes are removed from the ticker so they cannot act as path separators, e.g.
            // BTC/USD becomes BTCUSD.
            val fileName = "DalteLix_${s.displayTicker.replace("/", "")}_${s.timeframe}_${s.analysisId}.png"
            // Saving shows the helper's returned text; sharing discards its result and clears the
            // note.
            setNote(note, if (save) ShareHelper.saveToGallery(ctx, r.value, fileName) else ShareHelper.sharePng(ctx, r.value, fileName).let { "" })
        }
        is ApiResult.Err -> setNote(note, "Image failed: ${r.message}")
    }
}
