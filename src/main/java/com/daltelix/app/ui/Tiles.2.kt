package com.daltelix.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltelix.app.data.Snapshot
import com.daltelix.app.domain.Fmt
import com.daltelix.app.domain.Glossary
import com.daltelix.app.domain.Plain
import kotlin.math.abs

// Earnings tile: latest-quarter summary, badges and a table of up to nine quarters.
@Composable
private fun EarningsTile(s: Snapshot, open: Boolean, onToggle: (Boolean) -> Unit) {
    val intel = s.intel
    val eps = intel?.fundamentals
    val earn = eps?.earningsTable
    val summary = earn?.summary

    Tile(
        title = "Earnings (EPS & Sales)",
        open = open,
        onToggle = onToggle,
        sub = Plain.subEarn(s),
        trail = {
            summary?.epsBeat?.let { Pill(if (it) "BEAT" else "MISSED") }
        }
    ) {
        val none = Plain.nonCompanyKind(s, eps)
        // Branch order matters: a non-company instrument is reported before any loading or status
        // message, and a pending intel load is shown before the fundamentals status is checked.
        when {
            none != null -> Muted("No company earnings for ${Plain.kindPhrase(none)} - this table exists for single companies only.")
            intel?.status == "PENDING" -> Muted("Loading earnings…")
            // A null fundamentals block is shown as UNAVAILABLE, and the reason suffix is added
            // only when one is present.
            eps?.status != "READY" -> Muted("Earnings ${Glossary.plainCode(eps?.status ?: "UNAVAILABLE")}${eps?.reason?.let { ": $it" } ?: ""}")
            // The table renders only when the earnings table is READY and has at least one
            // quarter; a READY table with no quarters falls through to the "No reported quarters
            // yet" message.
            earn?.status == "READY" && earn.quarters.isNotEmpty() -> {
                // Plain-English summary of the most recent reported quarter.
                summary?.let { sm ->
                    val q = sm.label
                    val epsYoy = Fmt.signedPct(sm.epsYoyPct)
                    // A null beat flag means there was no estimate to compare, so no surprise
                    // percentage is shown; a missing surprise value on a known beat or miss prints
                    // as 0.0%.
                    val surprise = when (sm.epsBeat) {
                        null -> "no estimate"
                        // The sign is dropped because "beat" or "missed" already carries the
                        // direction.
                        true -> "beat by ${Fmt.num(abs(sm.epsSurprisePct ?: 0.0), 1)}%"
                        false -> "missed by ${Fmt.num(abs(sm.epsSurprisePct ?: 0.0), 1)}%"
                    }
                    val salesPart = sm.salesYoyPct?.let { " · Sales ${Fmt.signedPct(it)}" } ?: ""
                    Text("Last quarter ($q): EPS $epsYoy vs last year, $surprise$salesPart", color = C.text, fontSize = 12.sp)
                }
                earn.badges?.let { bd ->
                    Muted(
                        "earnings growing ${bd.growing ?: "-"} of last ${bd.growingOf ?: 4} · " +
                        "beat estimates ${bd.beats ?: "-"} of last ${bd.beatsOf ?: 4} · " +
                        "accelerating: " + when (bd.accelerating) {
                            true -> "yes"; false -> "no"; else -> "n/a"
                        },
                        11
                    )
                }
                // Any sales unit other than "B" is labelled as millions.
                val salesUnit = if (earn.salesUnit == "B") "\$B" else "\$M"
                // Column widths (dp): label column first, then the numeric columns.
                val labelW = 86
                // Each width lines up with the header at the same index, so adding a column means
                // updating both lists.
                val cols = listOf(labelW, 62, 64, 64, 60, 64, 56)
                Column(Modifier.horizontalScroll(rememberScrollState()).padding(top = 6.dp)) {
                    // Header row
                    Row(Modifier) {
                        listOf("Quarter", "EPS", "vs last yr", "vs est.", "Sales $salesUnit", "vs last yr", "Gross m.")
                            .forEachIndexed { i, h ->
                                Text(h, fontSize = 11.sp, color = C.muted,
                                    modifier = Modifier.width(cols[i].dp))
                            }
                    }
                    // At most nine quarters are shown, taken from the start of the list in its
                    // stored order.
                    earn.quarters.take(9).forEach { q ->
                        Row(Modifier.padding(vertical = 2.dp)) {
                            Column(Modifier.width(cols[0].dp)) {
                                Text((q.label ?: "-") + (if (q.isFuture()) " est." else ""), fontSize = 11.sp,
                                    color = if (q.isFuture()) C.muted else C.text)
                                Text(
                                    (if (q.isFuture()) "report " else "") + (q.reportDate ?: q.fiscalDate ?: ""),
                                    fontSize = 9.sp, color = C.muted
                                )
                            }
                            Cell(q.eps?.let { Fmt.num(it) } ?: "N/A", cols[1], C.text) // EPS
                            Cell(Fmt.signedPct(q.epsYoyPct), cols[2], sgnColor(q.epsYoyPct)) // vs last yr
                            // Future quarters have no surprise yet, so the cell shows a dash in
                            // muted colour rather than a signed value.
                            Cell(
                                if (q.isFuture()) "-" else Fmt.signedPct(q.epsSurprisePct, 1),
                                cols[3],
                                if (q.isFuture()) C.muted else sgnColor(q.epsSurprisePct)
                            )
                            Cell(q.sales?.let { Fmt.num(it, 1) } ?: "N/A", cols[4], C.text) // Sales
                            Cell(Fmt.signedPct(q.salesYoyPct), cols[5], sgnColor(q.salesYoyPct))
                            Cell(q.grossMargin?.let { Fmt.num(it, 0) + "%" } ?: "N/A", cols[6], C.text)
                        }
                    }
                }
                // When the reported count is absent, zero is shown.
                Muted("Green = better than a year ago / beat estimate, red = worse / missed. ${earn.reported ?: 0} quarters on file.", 11)
            }
            else -> Muted("No reported quarters yet (${Glossary.plainCode(earn?.status ?: "UNAVAILABLE")}).")
        }
    }
}
