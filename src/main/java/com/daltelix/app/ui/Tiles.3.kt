package com.daltelix.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltelix.app.data.Snapshot
import com.daltelix.app.domain.Fmt
import com.daltelix.app.domain.Glossary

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
    val summaryText = when (fund?.status) {
        "READY" -> {
            // The P/E in the summary is rounded to 0 decimals, e.g. 23.7 shows as "P/E 24".
            val pe = fund.ratio("pe")?.let { "P/E ${Fmt.num(it, 0)}" }
            val rating = fund.rating?.rating?.let { "Rating $it" }
            // With neither P/E nor rating the joined string is empty and becomes "n/a".
            listOfNotNull(pe, rating).joinToString(" · ").ifEmpty { "n/a" }
        }
        "UNSUPPORTED" -> "n/a (${fund.kind ?: "index/ETF"})"
        else -> "n/a"
    }
    Tile("Fundamentals", open, onToggle, summaryText) {
        // Every status other than READY, including null fundamentals, ends the tile body after one
        // note.
        if (fund?.status != "READY") {
            val note = when {
                // A PENDING intel status wins over the fundamentals status, so a stale UNSUPPORTED
                // is not shown while loading.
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
        // Ratios with no value are skipped rather than shown as n/a.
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
    val count = snapshot.items.size
    val summaryText = when {
        // The summary counts raw items, while the body counts headlines(), so the two numbers can
        // differ.
        snapshot.status in listOf("AUTH_MISSING", "BLOCKED", "ERROR") -> "unavailable"
        count == 0 -> "none"
        else -> "$count headlines"
    }
    // Filter and selection state are remembered per composition, so they reset when this tile
    // leaves composition, not when the snapshot changes.
    val onlyAi = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(setOf<String>()) }
    Tile("News (general / sector / industry)", open, onToggle, summaryText) {
        val headlines = snapshot.items.headlines()
        // An empty headline list and any of the three failure statuses share one message path;
        // snapshot.note, when present, overrides the per-status text.
        if (snapshot.status in listOf("AUTH_MISSING", "BLOCKED", "ERROR") || headlines.isEmpty()) {
            Muted(snapshot.note ?: when (snapshot.status) {
                "FRESH" -> "No headlines from this news provider."
                "AUTH_MISSING" -> "Add a news provider API key in Settings to load news."
                "BLOCKED" -> "News blocked in this network/region; add or refresh a provider key in Settings."
                "ERROR" -> "News refresh failed; existing cached headlines are not available."
                else -> "No news cached yet. Use Refresh."
            })
            return@Tile
        }
        // Unchecked, every headline passes; checked, only items whose tags contain "ai" remain, so
        // the list can be empty while headlines is not.
        val displayItems = headlines.filter { item -> !onlyAi.value || "ai" in item.tags }
        Muted("Open a headline to summarize or ask about it.")
        Row {
            Checkbox(checked = onlyAi.value, onCheckedChange = { value: Boolean -> onlyAi.value = value })
            Text("AI headlines only", style = MaterialTheme.typography.bodySmall)
        }
        if (displayItems.isEmpty()) {
            Muted("No AI-tagged headlines. Uncheck to see general news.")
        } else {
            // At most 12 headlines are rendered, whatever the filter leaves.
            displayItems.take(12).forEach { item ->
                ExpandButton(title = item.title, sourceId = item.id) {
                    KV("Source", item.source)
                    KV("When", item.pubDate)
                    KV("Tags", item.tags.joinToString(" ") { tag: String -> "[$tag]" })
                    item.link?.let { Link(it, item.id) }
                }
            }
            Muted("Scope key: [general]=broad market / geopolitics / rates, [sector]=the company's sector, [industry]=the company's industry, [ai]=AI-related. Quote inclusion forwards text to the chosen AI provider.")
        }
    }
}
