package com.daltelix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltelix.app.data.AiView
import com.daltelix.app.data.Snapshot
import com.daltelix.app.domain.Fmt
import com.daltelix.app.domain.Glossary
import com.daltelix.app.domain.Plain

val TILE_OPEN_DEFAULT = setOf("summary", "plan")

@Composable
fun Tiles(s: Snapshot, vm: ChartViewModel) {
    // The returned lambda yields Unit so it fits the Boolean-to-Unit toggle parameter, even though
    // the map assignment is a statement.
    val tog = { id: String -> { v: Boolean -> vm.tiles[id] = v; Unit } }
    // A tile without a stored state falls back to the default open set.
    fun open(id: String): Boolean = vm.tiles[id] ?: (id in TILE_OPEN_DEFAULT)
    val p = s.tradePlan
    val ready = Plain.ready(p)
    val intel = s.intel

    // 1. SUMMARY — the whole snapshot in plain language, always first.
    Tile("Summary", open("summary"), tog("summary"),
        "${Plain.dirWord(s.direction)} · " + (if (ready) "GO ${p?.action}" else "WAIT") + " · conf ${s.confidence ?: "n/a"}",
        { Pill(if (ready) "READY" else "WAIT") }) {
        Plain.summaryLines(s).forEachIndexed { i, line ->
            val c = when (i) {
                // Only the second summary line is coloured by plan readiness: green when ready,
                // amber otherwise; every other line keeps the plain text colour.
                1 -> if (ready) C.up else C.warn
                else -> C.text
            }
            Text(line, color = c, fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp))
        }
        Muted("Colours: green = good / for the trade · red = bad / against · amber = wait. Raw codes live in Details.", 11)
    }

    // 2. TRADE PLAN
    Tile("Trade plan", open("plan"), tog("plan"), Plain.subPlan(p), { Pill(p?.action ?: "WAIT") }) {
        // Any status other than READY, including a null plan, takes the wait branch; a null status
        // is shown as PLAN_UNAVAILABLE.
        if (p?.status != "READY") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill("WAIT"); Text("  ${Glossary.plainCode(p?.status ?: "PLAN_UNAVAILABLE")}", color = C.text, fontSize = 13.sp)
            }
            p?.reasons?.forEach { Text("• ${Glossary.plainReason(it)}", color = C.text, fontSize = 12.sp) }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill(p.action); Text("  ${Plain.actionWord(p)}", color = C.text, fontSize = 13.sp)
            }
            Muted("(needs reward ≥ ${Fmt.num(p.rrFloor)}× the risk)", 11)
            // A READY plan can still carry reasons; they are shown in amber beside the trade
            // details rather than hiding them.
            if (p.reasons.isNotEmpty()) Text("Why wait: " + p.reasons.joinToString("; ") { Glossary.plainReason(it) }, color = C.warn, fontSize = 12.sp)
            KV("Get in between", "${Fmt.num(p.entryLo)} - ${Fmt.num(p.entryHi)}")
            KV("Stop (give up) at", "${Fmt.num(p.stop)} (${Fmt.num(p.stopPct, 1)}% away)", C.down)
            p.targets.forEachIndexed { i, t ->
                KV(Plain.targetName(t.tag, i), "${Fmt.num(t.price)} · reward ${Fmt.num(t.rr)}× · " +
                    if (t.hitProb == null) "hit chance ${Glossary.plainCode(t.hitProbReason ?: "n/a")}"
                    else "reached ${Fmt.num(t.hitProb, 0)}% of similar cases")
            }
            // The entry explanation is shown only when a lower entry bound exists.
            if (p.entryLo != null) Muted(Plain.plainEntry(p, s), 11)
        }
    }

    // 3. EARNINGS
    EarningsTile(s, open("earn"), tog("earn"))

    // 3b. FUNDAMENTALS
    FundTile(s, open("fund"), tog("fund"))

    // 4. NEWS & SENTIMENT
    NewsTile(s, open("news"), tog("news"))

    // 5. AI VIEW — on demand (loads only when you tap); commentary, not a probability.
    val ai = vm.ai
    Tile("AI Outlook (commentary, not a probability)", open("ai"), tog("ai"),
        when {
            // Only a READY view has a stance and conviction worth summarising; null, PENDING and
            // failed states all read "tap to load".
            ai?.status == "READY" -> (ai.stance ?: "") + " · conviction ${ai.conviction ?: "n/a"}"
            else -> "tap to load"
        },
        { if (ai?.status == "READY") Pill(ai.stance) }) {
        if (ai == null) {
            Muted("A written opinion from the AI on the same data. Commentary only - loads on request.")
            Button(
                onClick = { vm.ai = AiView(status = "PENDING"); vm.refreshAi() },
                enabled = !vm.aiLoading,
                colors = ButtonDefaults.buttonColors(containerColor = C.accent, contentColor = C.bg),
            ) { Text(if (vm.aiLoading) "Loading…" else "Get AI opinion") }
        } else when (ai.status) {
            "PENDING" -> Muted("AI view: generating (does not block the chart)…")
            "READY" -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Pill(ai.stance); Text("  conviction ${ai.conviction ?: "n/a"}/100", color = C.text, fontSize = 12.sp)
                }
                ai.headline?.let { Text(it, color = C.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 4.dp)) }
                ai.bullets.forEach { Text("• $it", color = C.text, fontSize = 12.sp) }
                Text("Risks", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                (ai.risks.ifEmpty { listOf("none") }).forEach { Text("• $it", color = C.text, fontSize = 12.sp) }
                Text("Catalysts", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                (ai.catalysts.ifEmpty { listOf("none") }).forEach { Text("• $it", color = C.text, fontSize = 12.sp) }
                // Horizon keys are strings, so the 10-day entry is looked up as "10"; a missing
                // horizon or hist gives null, which Fmt.pct01 receives as is.
                val h10 = intel?.hist?.horizons?.get("10")?.pUp
                Muted("Probability on the chart = calibrated 20y model (P(up,10d) ${Fmt.pct01(h10)}), not the AI. " +
                    (if (ai.method == "llm") "AI commentary" else "Deterministic template") + " · generated ${ai.generatedAtUtc ?: "-"}", 11)
            }
            else -> {
                // The reason is preferred, then the raw status, so an unknown status still shows
                // something.
                Muted("AI view unavailable: ${ai.reason ?: ai.status ?: "n/a"}")
                // Clearing the view to null returns the tile to its first branch, where the load
                // button is offered again; nothing is fetched until that button is tapped.
                Button(onClick = { vm.ai = null }, enabled = !vm.aiLoading) { Text("Retry") }
            }
        }
    }

    // 6. BIGGER PICTURE — plain bias per timeframe
    val htf = s.higherTimeframes
        .filter { it.status == "READY" && it.bias != null }
        .joinToString(" · ") { it.bias.orEmpty() }
        .ifEmpty { if (s.higherTimeframes.isEmpty()) "none (1M is the top)" else "n/a" }
    Tile("Bigger picture (weekly / monthly)", open("htf"), tog("htf"), htf, null) {
        // An empty list shows the note and the loop below draws nothing.
        if (s.higherTimeframes.isEmpty()) Muted("No higher timeframe (1M is the top).")
        for (tf in s.higherTimeframes) {
            // A READY timeframe with a null bias shows "-"; other statuses show their
            // plain-language code.
            val b = if (tf.status == "READY") tf.bias ?: "-" else Glossary.plainCode(tf.status)
            KV(tf.timeframe ?: "-", b, toneColor(tf.bias))
            tf.signal?.let { sig -> Muted(sig, 11) }
        }
    }

    // 7. WHY — plain reasons list.
    Tile("Why", open("why"), tog("why"), s.text?.reasons?.firstOrNull() ?: "n/a", null) {
        Text("Reasons", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        (s.text?.reasons?.ifEmpty { listOf("none") } ?: listOf("none")).forEach {
            Text("• $it", color = C.text, fontSize = 12.sp)
        }
        Text("Contradictions", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        (s.text?.contradictions?.ifEmpty { listOf("none") } ?: listOf("none")).forEach {
            Text("• $it", color = C.text, fontSize = 12.sp)
        }
        Text("Invalidation", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        Text(s.text?.invalidation ?: "n/a", color = C.text, fontSize = 12.sp)
    }

    // 8. INDICATORS - grouped by WHY the status is what it is, so the counts make sense.
    val nr = s.moduleResults.filter { !it.byDesign }
    val readyN = nr.count { it.status == "READY" }
    Tile("Indicators used", open("modules"), tog("modules"), "$readyN of ${nr.size} ready", { Pill("$readyN/${nr.size}") }) {
        // The three groups are built from the full list, so a by-design module whose status is
        // READY shows in both the first and the third group.
        listOf(
            "Ran and gave a reading" to s.moduleResults.filter { it.status == "READY" },
            "Ran, no reading yet" to s.moduleResults.filter { it.status != "READY" && !it.byDesign },
            "Not available in this app" to s.moduleResults.filter { it.byDesign },
        ).forEach { (group, rows) ->
            if (rows.isEmpty()) return@forEach
            Text(group, color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            rows.forEach { mr ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    Text(mr.label ?: mr.moduleId ?: "-", color = C.text, fontSize = 12.sp,
                        modifier = Modifier.weight(0.42f))
                    Column(Modifier.weight(0.58f)) {
                        Row {
                            if (mr.status == "READY") Pill(mr.direction)
                            else Text(Glossary.plainCode(mr.status), color = C.muted, fontSize = 11.sp)
                        }
                        mr.summary?.let { Text(it, color = C.muted, fontSize = 11.sp) }
                        // Reason codes are listed only for modules that did not reach READY.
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
        s.warnings.forEach { w ->
            Text("${w.code} (${Glossary.plainCode(w.code)}) ${w.text ?: ""}", color = C.text, fontSize = 11.sp)
        }
        Text("Raw codes", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        // Reasons are appended only when the list is non-empty, so an empty list prints no
        // trailing colon, e.g. "plan READY / LONG · snapshot OK".
        Text("plan ${p?.status ?: "-"} / ${p?.action ?: "-"}${p?.reasons?.takeIf { it.isNotEmpty() }?.let { ": " + it.joinToString("; ") } ?: ""} · snapshot ${s.overallStatus ?: "-"}",
            color = C.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        // Model quality rows appear only when the historical model is READY.
        intel?.hist?.takeIf { it.status == "READY" }?.let { HB ->
            Text("Model quality (20-year check)", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            HB.horizons.forEach { (hKey, HH) ->
                val bt = HH.backtest
                Text("${hKey}d: Brier ${bt?.brier?.let { Fmt.num(it, 3) } ?: "-"} · p=${bt?.pValue ?: "-"} · OOS ${bt?.testPeriod?.joinToString(" → ") ?: "-"} · call ${HH.call ?: "-"} · ${bt?.edgeLabel ?: "-"}",
                    color = C.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
        val src = s.dataSource
        Text("Data", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        Text("${Fmt.dataLabel(s)}${src?.symbol?.let { " symbol $it" } ?: ""}; source TF ${src?.sourceTimeframe ?: "-"}${src?.resampled?.let { " resampled $it" } ?: ""}; ${src?.closedBarsUsed ?: "-"} closed bars used; ${s.adjustmentPolicy ?: ""}",
            color = C.text, fontSize = 11.sp)
        Text("Snapshot", color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        Text("${s.analysisId} | ${s.schemaVersion} | generated ${s.generatedAtUtc} | last closed bar ${s.lastClosedBarUtc ?: "-"} | app ${s.versionManifest?.app ?: "-"} | engines ${s.versionManifest?.manifestHash ?: "-"}",
            color = C.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        s.consensus?.let { c ->
            Text("Consensus: ${c.status}: ${c.reason ?: ""}; ${c.moduleDirectionCount} (${c.note ?: ""})",
                color = C.text, fontSize = 11.sp)
        }
    }

    // 10. GLOSSARY — quick plain-words reference for the codes used above.
    Tile("Glossary", open("glossary"), tog("glossary"), "what the words and codes mean", null) {
        // Keys missing from the glossary are skipped, so the list can name codes the lookup does
        // not know.
        for (k in GLOSSARY_SHOWN) {
            val e = Glossary.lookup(k)
            if (e != null) {
                Text(e.term, color = C.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(e.plain, color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
            }
        }
    }
}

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
    b == null -> C.text
    // The up pattern is tested first, so a label matching both, such as one containing "up" and
    // "down", is coloured up. The patterns match substrings, so any word containing "up" counts.
    b.contains(Regex("bull|up|long", RegexOption.IGNORE_CASE)) -> C.up
    b.contains(Regex("bear|down|short", RegexOption.IGNORE_CASE)) -> C.down
    else -> C.text
}

/** Colour a signed value: up colour ≥0, down colour <0, muted for null. */
private fun sgnColor(v: Double?): Color = when {
    v == null -> C.muted
    // Zero counts as up, so a flat value uses the up colour.
    v >= 0 -> C.up
    else -> C.down
}
