/*
 * Draws the chart screen's timeframe picker and status line from ChartViewModel state. Neither
 * function keeps state of its own: each reads model fields when recomposed and sends taps to
 * model.selectTf or model.selectSession. Whether session chips appear depends on Markets.marketOf
 * finding a market for the ticker.
 */
package com.daltelix.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltelix.app.domain.Fmt
import com.daltelix.app.domain.Markets

@Composable
private fun TfRow(model: ChartViewModel) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A chip shows as selected when its value equals model.tf, so none is selected if model.tf
        // is not in Markets.TFS.
        Markets.TFS.forEach { tf ->
            Chip(tf, model.tf == tf) { model.selectTf(tf) }
        }
        val market = Markets.marketOf(model.ticker)
        Spacer(Modifier.width(6.dp))
        if (market == null) {
            // Session chips; indices only trade regular hours, so extended is disabled for them
            val isIndex = Markets.isIndex(model.ticker)
            Chip("R", model.session == "regular") { model.selectSession("regular") }
            Chip("E", model.session == "extended", enabled = !isIndex) { model.selectSession("extended") }
            if (isIndex) Muted(" Index: regular hours only", size = 11)
        } else {
            Muted(" " + (Markets.MARKET_NOTE[market] ?: ""), size = 11)
        }
    }
}

@Composable
private fun StatusRow(model: ChartViewModel) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (model.live?.status == "LIVE") Pill("LIVE")
        // weight(1f) gives the status the leftover width on one line, so the regen note stays at
        // the row's end.
        Text(model.status,
            color = if (model.statusBad) C.down else C.muted,
            fontSize = 12.sp, modifier = Modifier.weight(1f), maxLines = 1)
        if (model.regenNote.isNotEmpty()) {
            Text(model.regenNote, color = C.warn, fontSize = 11.sp, maxLines = 1)
        }
    }
    // The badge goes below the Row, and only when a snapshot exists and Fmt.marketBadge returns
    // text.
    model.snap?.let { snap ->
        Fmt.marketBadge(snap)?.let {
            Text(it, color = C.warn, fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 12.dp))
        }
    }
}
