/*
 * Builds the scrolling body of the chart screen as a fixed sequence of tiles: summary, trade plan,
 * earnings, fundamentals, news, history check, AI view, bigger picture, why, indicators, details
 * and glossary. Tiles gets one Snapshot and the ChartViewModel. For each tile id it derives an
 * open flag and a toggle action, then passes them to Tile with a one-line sub text and an optional
 * pill. Earnings, fundamentals, news and history are drawn by private composables, which show a
 * loading or unavailable note instead of data until their intel section is READY. The AI tile and
 * the basket model check read view-model state (ai, aiLoading, backtest), not the snapshot. Small
 * helpers map bias words and signed numbers to colours and lay out fixed-width cells.
 */
package com.daltelix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltelix.app.data.Snapshot
import com.daltelix.app.domain.Fmt
import com.daltelix.app.domain.Glossary
import com.daltelix.app.domain.Plain
import kotlin.math.abs

/**
 * Ids of the tiles that start open when the view model has no stored entry for them; every other
 * id starts closed. The strings must match the ids passed to open() below, or the default silently
 * stops applying.
 */
val TILE_OPEN_DEFAULT = setOf("summary", "plan")

@Composable
fun Tiles(s: Snapshot, vm: ChartViewModel) {
    // Each tile's toggle stores its state through the view model (LocalStore), so it survives a restart.
    val tog = { id: String -> ToggleTileAction(vm, id) }
    // A tile without a stored state falls back to the default open set.
    fun open(id: String): Boolean = vm.tiles[id] ?: (id in TILE_OPEN_DEFAULT)
    // The plan may be null, so most reads below go through p?. and fall back to "-", "WAIT" or
    // PLAN_UNAVAILABLE.
    val p = s.tradePlan
    // ready decides the summary sub text (GO plus the action, or WAIT), the summary pill and the
    // colour of the second summary line. The trade plan tile does not use it; it tests p.status
    // itself.
    val ready = Plain.ready(p)
    val intel = s.intel

    // 1. SUMMARY — the whole snapshot in plain language, always first.
    Tile("Summary", open("summary"), tog("summary"),
        "${Plain.dirWord(s.direction)} · " + (if (ready) "GO ${p?.action}" else "WAIT") + " · conf ${s.confidence ?: "n/a"}",
        { Pill(if (ready) "READY" else "WAIT") }) {
        // Colour depends only on position: index 1 gets C.up when ready and C.warn otherwise, and
        // every other line gets C.text. Reordering the lines from Plain.summaryLines changes which
        // one is highlighted.
        Plain.summaryLines(s).forEachIndexed { i, line ->
            val c = when (i) {
                1 -> if (ready) C.up else C.warn
                else -> C.text
            }
            Text(line, color = c, fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp))
        }
        // Fixed legend text; it explains the colour meanings used across the tiles and points the
        // reader to the Details tile for raw codes.
        Muted("Colours: green = good / for the trade · red = bad / against · amber = wait. Raw codes live in Details.", 11)
    }

    // 2. TRADE PLAN
    Tile("Trade plan", open("plan"), tog("plan"), Plain.subPlan(p), { Pill(p?.action ?: "WAIT") }) {
        // Any status other than READY takes this branch, and so does a null plan. In the else
        // branch p is smart-cast to non-null, because p?.status equalled "READY".
        if (p?.status != "READY") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A missing plan or status is shown as the plain wording of PLAN_UNAVAILABLE.
                Pill("WAIT"); Text("  ${Glossary.plainCode(p?.status ?: "PLAN_UNAVAILABLE")}", color = C.text, fontSize = 13.sp)
            }
            p?.reasons?.forEach { Text("• ${Glossary.plainReason(it)}", color = C.text, fontSize = 12.sp) }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill(p.action); Text("  ${Plain.actionWord(p)}", color = C.text, fontSize = 13.sp)
            }
            Muted("(needs reward ≥ ${Fmt.num(p.rrFloor)}× the risk)", 11)
            // A READY plan can still carry reasons. They are listed in C.warn under "Why wait",
            // each turned into plain words by the GlossaryReasonPlain transform and joined with ";
            // ".
            if (p.reasons.isNotEmpty()) Text("Why wait: " + p.reasons.joinToString("; ", transform = GlossaryReasonPlain()), color = C.warn, fontSize = 12.sp)
            KV("Get in between", "${Fmt.num(p.entryLo)} - ${Fmt.num(p.entryHi)}")
            // The stop row passes C.down as its third argument; the entry row above passes none.
            KV("Stop (give up) at", "${Fmt.num(p.stop)} (${Fmt.num(p.stopPct, 1)}% away)", C.down)
            // Each target is labelled by Plain.targetName from its tag and list position. When
            // hitProb is null, the line shows the plain code of hitProbReason, or of "n/a",
            // instead of a percentage.
            p.targets.forEachIndexed { i, t ->
                KV(Plain.targetName(t.tag, i), "${Fmt.num(t.price)} · reward ${Fmt.num(t.rr)}× · " +
                    if (t.hitProb == null) "hit chance ${Glossary.plainCode(t.hitProbReason ?: "n/a")}"
                    else "reached ${Fmt.num(t.hitProb, 0)}% of similar cases")
            }
            // The entry explanation is added only when the lower entry bound exists.
            if (p.entryLo != null) Muted(Plain.plainEntry(p, s), 11)
        }
    }

    // 3. EARNINGS
    EarningsTile(s, open("earn"), tog("earn"))

    // 3b. FUNDAMENTALS
    FundTile(s, open("fund"), tog("fund"))

    // 4. NEWS & SENTIMENT
    NewsTile(s, open("news"), tog("news"))

    // 4b. HISTORY CHECK — 20-year history and the basket model check.
    HistTile(s, vm, open("hist"), tog("hist"))

    // 5. AI VIEW — on demand (loads only when you tap); commentary, not a probability.
    val ai = vm.ai
    // The sub text shows stance and conviction only when the status is READY; a null ai or any
    // other status shows "tap to load". A READY reply with a null stance gives an empty string
    // before " · conviction".
    Tile("AI Outlook (commentary, not a probability)", open("ai"), tog("ai"),
        when {
            ai?.status == "READY" -> (ai.stance ?: "") + " · conviction ${ai.conviction ?: "n/a"}"
            else -> "tap to load"
        },
        { if (ai?.status == "READY") Pill(ai.stance) }) {
        // A null ai is the only state that shows the load button. The button calls LoadAiAction
        // and is disabled while vm.aiLoading is true.
        if (ai == null) {
            Muted("A written opinion from the AI on the same data. Commentary only - loads on request.")
            Button(
                onClick = LoadAiAction(vm),
                enabled = !vm.aiLoading,
                colors = ButtonDefaults.buttonColors(containerColor = C.accent, contentColor = C.bg),
            ) { AiOutlookLabel(vm) }
        } else when (ai.status) {
            "PENDING" -> Muted("AI view: generating (does not block the chart)…")
            "READY" -> {
                // Conviction is printed out of 100, with "n/a" when it is missing.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Pill(ai.stance); Text("  conviction ${ai.conviction ?: "n/a"}/100", color = C.text, fontSize = 12.sp)
                }
                ai.headline?.let { Text(it, color = C.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 4.dp)) }
                ai.bullets.forEach { Text("• $it", color = C.text, fontSize = 12.sp) }
                Text("Risks", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                (ai.risks.ifEmpty { listOf("none") }).forEach { Text("• $it", color = C.text, fontSize = 12.sp) }
                Text("Catalysts", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                (ai.catalysts.ifEmpty { listOf("none") }).forEach { Text("• $it", color = C.text, fontSize = 12.sp) }
                // This is the snapshot's 10-day probability of an up move, read from the history
                // model and not from the AI reply. Fmt.pct01 receives null when intel, hist or the
                // "10" horizon is missing.
                val h10 = intel?.hist?.horizons?.get("10")?.pUp
                // The method field picks the wording: exactly "llm" reads as AI commentary, and
                // any other value, including null, reads as deterministic template.
                Muted("Probability on the chart = calibrated 20y model (P(up,10d) ${Fmt.pct01(h10)}), not the AI. " +
                    (if (ai.method == "llm") "AI commentary" else "Deterministic template") + " · generated ${ai.generatedAtUtc ?: "-"}", 11)
            }
            else -> {
                // Every status other than PENDING or READY ends here, null included. The message
                // prefers ai.reason, then the status, then "n/a".
                Muted("AI view unavailable: ${ai.reason ?: ai.status ?: "n/a"}")
                // Retry loads the view again; the error stays until the new reply arrives.
                Button(onClick = LoadAiRetryAction(vm), enabled = !vm.aiLoading) { Text("Retry") }
            }
        }
    }

    // 6. BIGGER PICTURE — plain bias per timeframe
    val htf = s.higherTimeframes
        .filter { it.status == "READY" && it.bias != null }
        .joinToString(" · ", transform = HigherTfLabel())
        .ifEmpty { if (s.higherTimeframes.isEmpty()) "none (1M is the top)" else "n/a" }
    // The sub text above joins only READY timeframes with a non-null bias, through HigherTfLabel.
    // If none qualify, it reads "none (1M is the top)" when the list is empty and "n/a" when
    // entries exist but none is ready. For example, one READY weekly entry with a bias plus a
    // monthly entry in another state gives only the weekly label.
    Tile("Bigger picture (weekly / monthly)", open("htf"), tog("htf"), htf, null) {
        if (s.higherTimeframes.isEmpty()) Muted("No higher timeframe (1M is the top).")
        for (tf in s.higherTimeframes) {
            // A READY row shows its raw bias, or "-" when null; other rows show their status in
            // plain words. The colour always comes from toneColor(tf.bias), whatever the status.
            val b = if (tf.status == "READY") tf.bias ?: "-" else Glossary.plainCode(tf.status)
            KV(tf.timeframe ?: "-", b, toneColor(tf.bias))
            // The optional signal text is shown under its row in size 11.
            tf.signal?.let { sig -> Muted(sig, 11) }
        }
    }

    // 7. WHY — plain reasons list.
    Tile("Why", open("why"), tog("why"), s.text?.reasons?.firstOrNull() ?: "n/a", null) {
        // For reasons and contradictions, a null text and an empty list both render one "none"
        // bullet: ifEmpty covers the empty list and the elvis covers null.
        Text("Reasons", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        (s.text?.reasons?.ifEmpty { listOf("none") } ?: listOf("none")).forEach {
            Text("• $it", color = C.text, fontSize = 12.sp)
        }
        Text("Contradictions", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        (s.text?.contradictions?.ifEmpty { listOf("none") } ?: listOf("none")).forEach {
            Text("• $it", color = C.text, fontSize = 12.sp)
        }
        Text("Invalidation", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        // The Invalidation heading always appears, and shows "n/a" when the text or the field is
        // null.
        Text(s.text?.invalidation ?: "n/a", color = C.text, fontSize = 12.sp)
    }

    // 8. INDICATORS - grouped by WHY the status is what it is, so the counts make sense.
    val nr = s.moduleResults.filter { !it.byDesign }
    // byDesign modules are left out of the count. For example, 10 modules, 2 of them byDesign,
    // with 5 READY among the other 8, give "5 of 8 ready" and a pill of 5/8.
    val readyN = nr.count { it.status == "READY" }
    Tile("Indicators used", open("modules"), tog("modules"), "$readyN of ${nr.size} ready", { Pill("$readyN/${nr.size}") }) {
        // The groups are filtered from the full module list: READY rows, then non-READY rows that
        // are not byDesign, then byDesign rows. A group with no rows is skipped, heading included.
        listOf(
            "Ran and gave a reading" to s.moduleResults.filter { it.status == "READY" },
            "Ran, no reading yet" to s.moduleResults.filter { it.status != "READY" && !it.byDesign },
            "Not available in this app" to s.moduleResults.filter { it.byDesign },
        ).forEach { (group, rows) ->
            if (rows.isEmpty()) return@forEach
            Text(group, color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            rows.forEach { mr ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    // The label falls back to moduleId, then "-". Weights 0.42 and 0.58 split the
                    // row width between the label and the status column.
                    Text(mr.label ?: mr.moduleId ?: "-", color = C.text, fontSize = 12.sp,
                        modifier = Modifier.weight(0.42f))
                    Column(Modifier.weight(0.58f)) {
                        Row {
                            // READY rows show their direction in a Pill; all others show their
                            // status in plain words.
                            if (mr.status == "READY") Pill(mr.direction)
                            else Text(Glossary.plainCode(mr.status), color = C.muted, fontSize = 11.sp)
                        }
                        mr.summary?.let { Text(it, color = C.muted, fontSize = 11.sp) }
                        // Reason codes are listed only for rows that are not READY, each turned
                        // into plain words and joined with "; ".
                        if (mr.status != "READY" && mr.reasonCodes.isNotEmpty())
                            Text(mr.reasonCodes.joinToString("; ") { Glossary.plainCode(it) }, color = C.muted, fontSize = 11.sp)
                    }
                }
            }
        }
    }

    // 9. DETAILS — where the jargon lives.
    Tile("Details (data, warnings, versions)", open("details"), tog("details"),
        Glossary.plainCode(s.overallStatus ?: "n/a"), { Pill(s.overallStatus) }) {
        Text("Warnings", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Each warning shows its raw code, then its plain wording, then its text, or nothing when
        // the text is null.
        s.warnings.forEach { w ->
            Text("${w.code} (${Glossary.plainCode(w.code)}) ${w.text ?: ""}", color = C.text, fontSize = 11.sp)
        }
        Text("Raw codes", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        // Raw plan fields are printed untranslated. The ": reasons" part appears only when the
        // list is non-empty. For example, status WAIT, a null action and reasons [RR_BELOW_FLOOR]
        // give "plan WAIT / -: RR_BELOW_FLOOR · snapshot …".
        Text("plan ${p?.status ?: "-"} / ${p?.action ?: "-"}${p?.reasons?.takeIf { it.isNotEmpty() }?.let { ": " + it.joinToString("; ") } ?: ""} · snapshot ${s.overallStatus ?: "-"}",
            color = C.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        // The model quality block appears only when hist exists with status READY. Each horizon
        // key prints its backtest fields, with "-" for any missing one; Brier uses Fmt.num with 3
        // as its second argument.
        intel?.hist?.takeIf { it.status == "READY" }?.let { hist ->
            Text("Model quality (20-year check)", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            hist.horizons.forEach { (hKey, horizon) ->
                val bt = horizon.backtest
                Text("${hKey}d: Brier ${bt?.brier?.let { Fmt.num(it, 3) } ?: "-"} · p=${bt?.pValue ?: "-"} · OOS ${bt?.testPeriod?.joinToString(" → ") ?: "-"} · call ${horizon.call ?: "-"} · ${bt?.edgeLabel ?: "-"}",
                    color = C.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
        val src = s.dataSource
        Text("Data", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        // The optional data-source parts (symbol, resampled) are appended only when present. A
        // null adjustmentPolicy leaves an empty tail after the last "; ".
        Text("${Fmt.dataLabel(s)}${src?.symbol?.let { " symbol $it" } ?: ""}; source TF ${src?.sourceTimeframe ?: "-"}${src?.resampled?.let { " resampled $it" } ?: ""}; ${src?.closedBarsUsed ?: "-"} closed bars used; ${s.adjustmentPolicy ?: ""}",
            color = C.text, fontSize = 11.sp)
        Text("Snapshot", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        // Identity and version fields are joined with " | ". Only lastClosedBarUtc and the version
        // manifest fields fall back to "-".
        Text("${s.analysisId} | ${s.schemaVersion} | generated ${s.generatedAtUtc} | last closed bar ${s.lastClosedBarUtc ?: "-"} | app ${s.versionManifest?.app ?: "-"} | engines ${s.versionManifest?.manifestHash ?: "-"}",
            color = C.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        // The consensus line appears only when the snapshot has a consensus object; a null reason
        // or note prints as an empty string.
        s.consensus?.let { c ->
            Text("Consensus: ${c.status}: ${c.reason ?: ""}; ${c.moduleDirectionCount} (${c.note ?: ""})",
                color = C.text, fontSize = 11.sp)
        }
    }

    // 10. GLOSSARY — quick plain-words reference for the codes used above.
    Tile("Glossary", open("glossary"), tog("glossary"), "what the words and codes mean", null) {
        // Keys are shown in GLOSSARY_SHOWN order. A key that Glossary.lookup does not return is
        // skipped without a placeholder.
        for (k in GLOSSARY_SHOWN) {
            val e = Glossary.lookup(k)
            if (e != null) {
                Text(e.term, color = C.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(e.plain, color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
            }
        }
    }
}

/**
 * This list fixes which glossary entries the Glossary tile shows, and in what order. A code added
 * here appears only if Glossary.lookup returns an entry for it.
 */
private val GLOSSARY_SHOWN: List<String> = listOf(
    "READY", "WAIT", "LONG", "SHORT", "NEUTRAL", "CONF",
    "RR_BELOW_FLOOR", "NO_CALL",
    "P_UP", "OOS", "WALK_FORWARD", "BRIER", "P_VALUE", "ANALOG",
    "EPS", "YOY", "SURPRISE", "GROSS_MARGIN",
    "CLOSED_BAR_PRICE", "DELAYED_SOURCE", "FORMING_BAR_EXCLUDED",
    "INDEX_OR_ETF", "NO_VOLUME", "SENTIMENT_DISPLAY_ONLY",
)

/** Colour a higher timeframe bias label by its direction (up colour / down colour / plain text otherwise). */
fun toneColor(b: String?): Color = when {
    // Matching is by case-insensitive substring, so "UP", "Long-term" and "upward" all count as
    // up. The up pattern is tested first, so a label that matches both patterns gets the up
    // colour.
    b == null -> C.text
    b.contains(Regex("bull|up|long", RegexOption.IGNORE_CASE)) -> C.up
    // In the history tile, calls map through this function as UP to up, DOWN to down and NO_CALL
    // to plain text.
    b.contains(Regex("bear|down|short", RegexOption.IGNORE_CASE)) -> C.down
    else -> C.text
}

/** Colour a signed value: up colour ≥0, down colour <0, muted for null. */
private fun sgnColor(v: Double?): Color = when {
    // Zero counts as good: 0.0 gives C.up, -0.1 gives C.down and null gives C.muted.
    v == null -> C.muted
    v >= 0 -> C.up
    else -> C.down
}

// Earnings tile: latest-quarter summary, badges and a table of up to nine quarters.
@Composable
private fun EarningsTile(s: Snapshot, open: Boolean, onToggle: (Boolean) -> Unit) {
    val intel = s.intel
    val fund = intel?.fundamentals
    val earn = fund?.earningsTable
    // Each level of intel, fundamentals, earnings table and summary may be null; the pill shows
    // BEAT or MISSED only when epsBeat is known.
    val summary = earn?.summary

    Tile(
        title = "Earnings (EPS & Sales)",
        open = open,
        onToggle = onToggle,
        sub = Plain.subEarn(s),
        pill = {
            summary?.epsBeat?.let { Pill(if (it) "BEAT" else "MISSED") }
        }
    ) {
        // Order matters. A non-company kind wins over the pending and status checks, so an index
        // gets its explanation rather than a loading note. The table is drawn only when
        // fundamentals are READY and the earnings table is READY with at least one quarter.
        val none = Plain.nonCompanyKind(s, fund)
        when {
            none != null -> Muted("No company earnings for ${Plain.kindPhrase(none)} - this table exists for single companies only.")
            intel?.status == "PENDING" -> Muted("Loading earnings…")
            fund?.status != "READY" -> Muted("Earnings ${Glossary.plainCode(fund?.status ?: "UNAVAILABLE")}${fund?.reason?.let { ": $it" } ?: ""}")
            earn?.status == "READY" && earn.quarters.isNotEmpty() -> {
                // Plain-English summary of the most recent reported quarter.
                summary?.let { sm ->
                    val q = sm.label
                    val epsYoy = Fmt.signedPct(sm.epsYoyPct)
                    // A null epsBeat means no estimate. Otherwise abs drops the sign and the word
                    // "beat" or "missed" carries it. A null epsSurprisePct prints as 0 rather than
                    // being hidden.
                    val surprise = when (sm.epsBeat) {
                        null -> "no estimate"
                        true -> "beat by ${Fmt.num(abs(sm.epsSurprisePct ?: 0.0), 1)}%"
                        false -> "missed by ${Fmt.num(abs(sm.epsSurprisePct ?: 0.0), 1)}%"
                    }
                    // The sales part is appended only when salesYoyPct exists.
                    val salesPart = sm.salesYoyPct?.let { " · Sales ${Fmt.signedPct(it)}" } ?: ""
                    Text("Last quarter ($q): EPS $epsYoy vs last year, $surprise$salesPart", color = C.text, fontSize = 12.sp)
                }
                // Badge counts print "-" when missing, and their denominators default to 4. A null
                // accelerating value shows "n/a".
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
                // Only the exact string "B" selects $B; any other value, including null, labels
                // sales in $M.
                val salesUnit = if (earn.salesUnit == "B") "\$B" else "\$M"
                // Column widths (dp): label column first, then the numeric columns.
                val labelW = 86
                // cols[i] sizes column i in both the header and every row, so the seven widths
                // must stay aligned with the seven headers and the seven cells. They total 456 dp,
                // and the Column scrolls horizontally when that is wider than the screen.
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
                    // At most the first nine quarters, in list order, are drawn. Future quarters
                    // get an " est." suffix, muted colour and a "report" prefix on their date
                    // line, which prefers reportDate over fiscalDate.
                    earn.quarters.take(9).forEach { q ->
                        Row(Modifier.padding(vertical = 2.dp)) {
                            Column(Modifier.width(cols[0].dp)) {
                                Text((q.label ?: "-") + (if (q.isFuture) " est." else ""), fontSize = 11.sp,
                                    color = if (q.isFuture) C.muted else C.text)
                                Text(
                                    (if (q.isFuture) "report " else "") + (q.reportDate ?: q.fiscalDate ?: ""),
                                    fontSize = 9.sp, color = C.muted
                                )
                            }
                            Cell(q.eps?.let { Fmt.num(it) } ?: "N/A", cols[1], C.text) // EPS
                            Cell(Fmt.signedPct(q.epsYoyPct), cols[2], sgnColor(q.epsYoyPct)) // vs last yr
                            // Future quarters always show a muted "-" for the surprise, whatever
                            // epsSurprisePct holds.
                            Cell(
                                if (q.isFuture) "-" else Fmt.signedPct(q.epsSurprisePct, 1),
                                cols[3],
                                if (q.isFuture) C.muted else sgnColor(q.epsSurprisePct)
                            )
                            Cell(q.sales?.let { Fmt.num(it, 1) } ?: "N/A", cols[4], C.text) // Sales
                            Cell(Fmt.signedPct(q.salesYoyPct), cols[5], sgnColor(q.salesYoyPct))
                            Cell(q.grossMargin?.let { Fmt.num(it, 0) + "%" } ?: "N/A", cols[6], C.text)
                        }
                    }
                }
                // A null reported count is shown as 0 quarters.
                Muted("Green = better than a year ago / beat estimate, red = worse / missed. ${earn.reported ?: 0} quarters on file.", 11)
            }
            else -> Muted("No reported quarters yet (${Glossary.plainCode(earn?.status ?: "UNAVAILABLE")}).")
        }
    }
}

/**
 * Fixed-width monospace cell shared by the earnings and history tables. The width is given in dp
 * so that each row lines up with its header.
 */
@Composable
private fun Cell(text: String, width: Int, color: Color) {
    Text(
        text = text,
        modifier = Modifier.width(width.dp),
        color = color,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace
    )
}

@Composable
private fun FundTile(snapshot: Snapshot, open: Boolean, onToggle: (Boolean) -> Unit) {
    val fund = snapshot.intel?.fundamentals
    // When READY, the sub text joins P/E and rating, and shows "n/a" if both are null. UNSUPPORTED
    // shows the kind, or "index/ETF" when the kind is null. A null fundamentals object falls to
    // the else branch.
    val summaryText = when (fund?.status) {
        "READY" -> {
            val pe = fund.ratio("pe")?.let { "P/E ${Fmt.num(it, 0)}" }
            val rating = fund.rating?.rating?.let { "Rating $it" }
            listOfNotNull(pe, rating).joinToString(" · ").ifEmpty { "n/a" }
        }
        "UNSUPPORTED" -> "n/a (${fund.kind ?: "index/ETF"})"
        else -> "n/a"
    }
    Tile("Fundamentals", open, onToggle, summaryText) {
        // Pending intel is checked before the UNSUPPORTED status. return@Tile ends the tile body
        // after the note, and past this point fund is smart-cast to non-null and READY.
        if (fund?.status != "READY") {
            val note = when {
                snapshot.intel?.status == "PENDING" -> "Loading fundamentals…"
                fund?.status == "UNSUPPORTED" -> "Company fundamentals not applicable (${Glossary.plainCode(fund.reason)}${if (fund.kind != null) ": ${fund.kind}" else ""})"
                else -> "Unavailable: ${fund?.reason ?: fund?.status ?: snapshot.intel?.reason ?: "n/a"}"
            }
            Muted(note)
            return@Tile
        }
        val rating = fund.rating
        val priceTarget = fund.priceTarget
        KV("Rating", "${rating?.rating ?: "n/a"} (score ${rating?.overallScore?.let { Fmt.num(it, 0) } ?: "-"}/5)")
        // A plus sign is prepended only to values of 0 or more; a negative value relies on
        // Fmt.num's own output. A null percentage shows "-".
        KV(
            "PT consensus",
            "${Fmt.num(priceTarget?.consensus)} (${priceTarget?.consensusVsPricePct?.let { "${if (it >= 0) "+" else ""}${Fmt.num(it)}%" } ?: "-"} vs price; ${Fmt.num(priceTarget?.low)}-${Fmt.num(priceTarget?.high)})"
        )
        KV("Next earnings", fund.nextEarnings?.date ?: "n/a")
        KV(
            "Last surprise",
            if (fund.lastEarnings?.date != null)
                "${fund.lastEarnings.date} EPS ${Fmt.num(fund.lastEarnings.epsActual)} vs ${Fmt.num(fund.lastEarnings.epsEstimated)} (${Fmt.signedPct(fund.lastEarnings.surprisePct, 2)})"
            else "n/a"
        )
        KV("Analysts 90d", "▲ ${fund.grades90d?.upgrades ?: "-"} / ▼ ${fund.grades90d?.downgrades ?: "-"}")
        KV("Insider net 90d", "${fund.insider90d?.buys ?: "-"} buys / ${fund.insider90d?.sells ?: "-"} sells · ${Fmt.num(fund.insider90d?.netValue, 0)} USD")
        // Each ratio row is added only when fund.ratio(key) returns a value, so missing ratios
        // leave no empty rows. Margin and ROE use Fmt.pct01 rather than Fmt.num.
        listOf("pe" to "P/E (TTM)", "ps" to "P/S", "ev_ebitda" to "EV/EBITDA").forEach { (key, label) ->
            fund.ratio(key)?.let { KV(label, Fmt.num(it)) }
        }
        listOf("net_margin" to "Net margin", "roe" to "ROE").forEach { (key, label) ->
            fund.ratio(key)?.let { KV(label, Fmt.pct01(it)) }
        }
        fund.ratio("debt_to_equity")?.let { KV("Debt/Equity", Fmt.num(it)) }
    }
}

@Composable
private fun NewsTile(snapshot: Snapshot, open: Boolean, onToggle: (Boolean) -> Unit) {
    val news = snapshot.intel?.news
    val ctx = LocalContext.current
    val agg = news?.aggregate
    // Headline tone prefers the 7-day score, then 30-day, then 1-day.
    val headline = agg?.d7?.score ?: agg?.d30?.score ?: agg?.d1?.score
    // The sub text combines the tone word with the item count in singular or plural: 1 gives "1
    // headline", 3 give "3 headlines". An empty item list gives "n/a".
    Tile("News & Sentiment", open, onToggle,
        sub = if (news != null && news.items.isNotEmpty())
            "${Plain.toneWord(headline)} · ${news.items.size} headline${if (news.items.size == 1) "" else "s"}"
        else "n/a",
        pill = { if (headline != null) Pill(Plain.toneWord(headline).uppercase()) }) {
        // The tile body stops here when there is no news or no items. Pending intel shows a
        // loading note; otherwise a reason is shown, taken from news, then intel, then "n/a".
        if (news == null || news.items.isEmpty()) { Muted(if (snapshot.intel?.status == "PENDING") "Loading news…" else "No news: ${Glossary.plainCode(news?.reason ?: news?.status ?: snapshot.intel?.reason ?: "n/a")}"); return@Tile }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each window prints its signed score and item count n; a missing window prints "n/a"
            // and a count of 0, coloured by toneOfScore.
            listOf("1d" to agg?.d1, "7d" to agg?.d7, "30d" to agg?.d30).forEach { (label, sc) ->
                Text("$label ${sc?.score?.let { (if (it >= 0) "+" else "") + Fmt.num(it) } ?: "n/a"} (${sc?.n ?: 0})", color = toneOfScore(sc?.score), fontSize = 12.sp)
            }
        }
        val v = agg?.volume
        // SPIKE is appended only when spike is exactly true. The proxy note names news.symbol when
        // proxy is exactly true.
        Muted("Tone: ${Plain.toneWord(headline)}. News volume 1d ${v?.last1d ?: "-"} vs ${v?.avgPerDay90d?.let { Fmt.num(it) } ?: "n/a"}/day${if (v?.spike == true) " · SPIKE" else ""}${if (news.proxy == true) " · news via ${news.symbol}" else ""}", size = 11)
        // At most the first 20 items are drawn. A row is clickable only when its url is non-null,
        // and NewsOpenAction receives the current LocalContext.
        news.items.take(20).forEach { n ->
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clickable(enabled = n.url != null, onClick = NewsOpenAction(ctx, n))
                    .padding(vertical = 4.dp),
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text((n.sentiment?.score?.let { (if (it >= 0) "+" else "") + Fmt.num(it) } ?: "n/a") + "  ", color = toneOfScore(n.sentiment?.score), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    Text(n.title ?: "-", color = C.accent, fontSize = 12.sp)
                }
                Muted("${n.publisher ?: ""} · ${n.publishedEt ?: ""} ET", size = 10)
            }
        }
    }
}

/**
 * Thresholds are strict, and null counts as 0.0: 0.2 gives C.up, 0.15 gives C.muted, -0.3 gives
 * C.down and null gives C.muted.
 */
private fun toneOfScore(v: Double?): Color = when { (v ?: 0.0) > 0.15 -> C.up; (v ?: 0.0) < -0.15 -> C.down; else -> C.muted }

@Composable
private fun HistTile(s: Snapshot, model: ChartViewModel, open: Boolean, onOpen: (Boolean) -> Unit) {
    val intel = s.intel; val hist = intel?.hist
    val h10 = hist?.horizons?.get("10")
    // The summary shows the 10-day probability only when hist is READY and that horizon has a pUp;
    // otherwise "n/a".
    val summary = if (hist?.status == "READY" && h10?.pUp != null) "P(up, 10d) ${Fmt.pct01(h10.pUp)}" else "n/a"
    Tile("History check (20 years) + model check", open, onOpen, summary) {
        if (hist == null || hist.status != "READY") {
            val msg = when {
                // Pending intel takes priority. Otherwise the status comes from hist, then intel,
                // and the reason is taken the same way.
                intel?.status == "PENDING" -> "Loading history check…"
                else -> "History check ${Glossary.plainCode(hist?.status ?: intel?.status ?: "n/a")}: ${hist?.reason ?: intel?.reason ?: ""}"
            }
            Muted(msg)
        } else {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The header widths 70/72/96/120 must match the Cell and Text widths used in each
                // row below.
                for ((h, w) in listOf("Horizon" to 70, "Chance up" to 72, "Model call" to 96, "Right % (always-up)" to 120)) {
                    Text(h, modifier = Modifier.width(w.dp), color = C.muted, fontSize = 11.sp)
                }
            }
            // Rows follow the map's iteration order. Each backtest field that is missing is handed
            // to Fmt.pct01 as null.
            for ((key, row) in hist.horizons) {
                val bt = row.backtest
                Row(modifier = Modifier.padding(vertical = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Cell("$key days", 70, C.text)
                    Cell(Fmt.pct01(row.pUp, 0), 72, C.text)
                    // Known calls are lower-cased into words, and any other value is shown raw, or
                    // "-" when null. Colour comes from toneColor on the raw call.
                    Text(when (row.call) { "UP" -> "up"; "DOWN" -> "down"; "NO_CALL" -> "no call"; else -> row.call ?: "-" },
                        modifier = Modifier.width(96.dp), color = toneColor(row.call), fontSize = 11.sp)
                    Cell("${Fmt.pct01(bt?.hitRate, 0)} (${Fmt.pct01(bt?.baselineAlwaysUp, 0)})", 120, C.text)
                }
                // Only edge == true gives C.up; false and null both give C.warn.
                val separated = bt?.edge == true
                Text("$key days: ${Glossary.edgeWord(bt?.edgeLabel)} (luck test p=${bt?.pValue ?: "-"})",
                    color = if (separated) C.up else C.warn, fontSize = 11.sp)
            }
            val cone = hist.coneEnd
            // Cone ends are read by the string keys "10", "50" and "90", shown as low, middle and
            // high.
            Muted("Where similar days ended after 20 days (${hist.nAnalogs ?: "-"} look-alikes): low ${Fmt.num(cone["10"])} · middle ${Fmt.num(cone["50"])} · high ${Fmt.num(cone["90"])}", 11)
            val pt = hist.planProbability
            // Targets are listed only when planProbability has status "OK", not "READY". Otherwise
            // its reason, or else its status, is shown in plain words.
            val hitStr = if (pt?.status == "OK") pt.targets.joinToString(" · ", transform = HistTileLabel())
                         else Glossary.plainCode(pt?.reason ?: pt?.status)
            Muted("Chance the plan's target is hit before the stop: $hitStr", 11)
            Muted("${hist.contextNote ?: ""} · history ${hist.first ?: "-"} → ${hist.last ?: "-"} (${hist.rows ?: "-"} sessions)", 10)
        }
        // Pooled model check over a fixed basket of tickers.
        val bt = model.backtest
        if (bt != null && bt.pooled.isNotEmpty()) {
            Text("Model check on a fixed basket (${bt.basket.joinToString(", ")})",
                modifier = Modifier.padding(top = 8.dp), color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            for ((key, row) in bt.pooled) {
                // A row is coloured C.up only when edge is exactly true; otherwise it is C.text.
                val yes = row.edge == true
                Text("$key days: ${Glossary.edgeWord(row.edgeLabel)} · right ${Fmt.pct01(row.hitRate, 0)} vs always-up ${Fmt.pct01(row.baseline, 0)} · ${row.trades ?: "-"} trades",
                    color = if (yes) C.up else C.text, fontSize = 11.sp)
            }
            // Both glossary entries are converted with toString and joined into one footnote under
            // the basket check.
            val wf = Glossary.GLOSSARY["WALK_FORWARD"].toString()
            val pv = Glossary.GLOSSARY["P_VALUE"].toString()
            Muted("$wf; $pv.", 10)
        }
    }
}
