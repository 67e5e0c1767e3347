package com.daltelix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltelix.app.data.Snapshot
import com.daltelix.app.domain.Fmt
import com.daltelix.app.domain.Glossary

/**
 * A null score counts as 0.0 and gets the muted tone; only values beyond ±0.15 are colored up or
 * down.
 */
private fun toneOfScore(v: Double?): Color = when { (v ?: 0.0) > 0.15 -> C.up; (v ?: 0.0) < -0.15 -> C.down; else -> C.muted }

@Composable
private fun HistTile(s: Snapshot, model: ChartViewModel, open: Boolean, onOpen: (Boolean) -> Unit) {
    val intel = s.intel; val hist = intel?.hist
    val h10 = hist?.horizons?.get("10")
    // The collapsed summary needs both a READY status and a 10-day pUp; any other case shows
    // "n/a".
    val summary = if (hist?.status == "READY" && h10?.pUp != null) "P(up, 10d) ${Fmt.pct01(h10.pUp)}" else "n/a"
    Tile("History check (20 years) + model check", open, onOpen, summary) {
        if (hist == null || hist.status != "READY") {
            val msg = when {
                intel?.status == "PENDING" -> "Loading history check…"
                else -> "History check ${Glossary.plainCode(hist?.status ?: intel?.status ?: "n/a")}: ${hist?.reason ?: intel?.reason ?: ""}"
            }
            Muted(msg)
        } else {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // These widths must match the Cell widths in each row below, or the columns drift
                // out of line.
                for ((h, w) in listOf("Horizon" to 70, "Chance up" to 72, "Model call" to 96, "Right % (always-up)" to 120)) {
                    Text(h, modifier = Modifier.width(w.dp), color = C.muted, fontSize = 11.sp)
                }
            }
            for ((key, row) in hist.horizons) {
                val bt = row.backtest
                Row(modifier = Modifier.padding(vertical = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Cell("$key days", 70, C.text)
                    Cell(Fmt.pct01(row.pUp, 0), 72, C.text)
                    // Unknown call codes are shown as they are, and a null call shows "-".
                    Text(when (row.call) { "UP" -> "up"; "DOWN" -> "down"; "NO_CALL" -> "no call"; else -> row.call ?: "-" },
                        modifier = Modifier.width(96.dp), color = toneColor(row.call), fontSize = 11.sp)
                    Cell("${Fmt.pct01(bt?.hitRate, 0)} (${Fmt.pct01(bt?.baselineAlwaysUp, 0)})", 120, C.text)
                }
                // Only an explicit true edge is colored up; null and false both get the warning
                // color.
                val separated = bt?.edge == true
                Text("$key days: ${Glossary.edgeWord(bt?.edgeLabel)} (luck test p=${bt?.pValue ?: "-"})",
                    color = if (separated) C.up else C.warn, fontSize = 11.sp)
            }
            val cone = hist.coneEnd
            // The cone keys "10", "50" and "90" label the low, middle and high ends.
            Muted("Where similar days ended after 20 days (${hist.nAnalogs ?: "-"} look-alikes): low ${Fmt.num(cone["10"])} · middle ${Fmt.num(cone["50"])} · high ${Fmt.num(cone["90"])}", 11)
            val pt = hist.planProbability
            val hitStr = if (pt?.status == "OK") pt.targets.joinToString(" · ") { " ${planTargetLabel(it.target)}: ${Fmt.pct01(it.pHit)}" }
                         else Glossary.plainCode(pt?.reason ?: pt?.status)
            Muted("Chance the plan's target is hit before the stop: $hitStr", 11)
            Muted("${hist.contextNote ?: ""} · history ${hist.first ?: "-"} → ${hist.last ?: "-"} (${hist.rows ?: "-"} sessions)", 10)
        }
        // Pooled model check over a fixed basket of tickers.
        val bt = model.backtest
        // The basket check is drawn even when the per-ticker history is not ready.
        if (bt != null && bt.pooled.isNotEmpty()) {
            Text("Model check on a fixed basket (${bt.basket.joinToString(", ")})",
                modifier = Modifier.padding(top = 8.dp), color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            for ((key, row) in bt.pooled) {
                // As above, only an explicit true edge is highlighted.
                val yes = row.edge == true
                Text("$key days: ${Glossary.edgeWord(row.edgeLabel)} · right ${Fmt.pct01(row.hitRate, 0)} vs always-up ${Fmt.pct01(row.baseline, 0)} · ${row.trades ?: "-"} trades",
                    color = if (yes) C.up else C.text, fontSize = 11.sp)
            }
            // GLOSSARY lookups go through toString(), so a missing key prints the text "null"
            // rather than failing.
            val wf = Glossary.GLOSSARY["WALK_FORWARD"].toString()
            val pv = Glossary.GLOSSARY["P_VALUE"].toString()
            Muted("$wf; $pv.", 10)
        }
    }
}
