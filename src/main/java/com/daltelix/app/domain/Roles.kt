package com.daltelix.app.domain

import com.daltelix.app.data.Drawing
import com.daltelix.app.data.Snapshot
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Overlay roles: one canonical label + color per role. A snapshot is mapped to role entries that
 * drive both the on-chart overlay visibility and the "Show on chart" drawer.
 */
object Roles {

    /** role → (label, ARGB color as Long). */
    val ROLES: LinkedHashMap<String, Pair<String, Long>> = linkedMapOf(
        "ema20" to ("EMA 20" to 0xFFA3E635), "ema50" to ("EMA 50" to 0xFFF59E0B),
        "last" to ("Last" to 0xFFF8FAFC), "entry" to ("Entry" to 0xFF38BDF8),
        "stop" to ("Stop" to 0xFFF43F5E), "target" to ("Targets" to 0xFF818CF8),
        "support" to ("Support" to 0xFF5EEAD4), "resistance" to ("Resistance" to 0xFFFDA4AF),
        "demand" to ("Demand zone" to 0xFF22C55E), "supply" to ("Supply zone" to 0xFFEF4444),
        "cone_long" to ("Forecast cone LONG p10-p90/p25-p75" to 0xFF34D399),
        "cone_short" to ("Forecast cone SHORT p10-p90/p25-p75" to 0xFFFB923C),
        "cone_neutral" to ("Forecast cone p10-p90/p25-p75" to 0xFFCBD5E1),
        "sig_buy" to ("Signal BUY" to 0xFF4ADE80), "sig_sell" to ("Signal SELL" to 0xFFF87171),
        "trendline" to ("Trendlines" to 0xFF22D3EE), "yukp" to ("Active Zone" to 0xFFD946EF),
        "yukp_area" to ("Active Zone entry area" to 0xFFF0ABFC),
        "poc" to ("Active Zone POC" to 0xFFFACC15), "analyst" to ("Pro Analyst" to 0xFFA78BFA),
        "pattern" to ("Patterns" to 0xFF93C5FD), "bigmove" to ("BigMove / Major Box" to 0xFFFDBA74),
        "stair" to ("Stair Setup" to 0xFFEAB308), "ezvp" to ("EZVP volume profile" to 0xFFFF9800),
        "supervol" to ("SuperVol trail" to 0xFFC4B5FD),
        "hist_cone" to ("20y analog cone p10-p90/p25-p75 (calibrated)" to 0xFF60A5FA),
        "price_target" to ("Analyst price target" to 0xFFE879F9),
        "news_pos" to ("News positive" to 0xFF16A34A), "news_neg" to ("News negative" to 0xFFDC2626),
        "news_neu" to ("News neutral" to 0xFF9CA3AF), "earn_beat" to ("Earnings beat" to 0xFF0EA5E9),
        "earn_miss" to ("Earnings miss" to 0xFFE11D48), "earn_next" to ("Next earnings" to 0xFF7DD3FC),
        "upgrade" to ("Analyst upgrade" to 0xFF65A30D), "downgrade" to ("Analyst downgrade" to 0xFFB91C1C),
        "insider_buy" to ("Insider buy" to 0xFF14B8A6), "insider_sell" to ("Insider sell" to 0xFFF97316),
        "sentiment" to ("Sentiment strip" to 0xFFA1A1AA),
        "volume" to ("Volume" to 0xFFFFA726),
        "composite" to ("Check This Out (Composite Structure)" to 0xFFFBBF24),
        "order_block" to ("Bull/Bear order blocks" to 0xFFF472B6),
        "cs_events" to ("Structure BUY/SELL markers" to 0xFF2DD4BF),
        // Major Structure layers.
        "ms_cup" to ("Cup with Handle" to 0xFF92C183),
        "ms_base" to ("Base / Base BO" to 0xFF10B981),
        "ms_tight" to ("3 Weeks Tight" to 0xFF67E8F9),
    )

    /**
     * Major Structure layers: a drawing on one of these layers uses the layer itself as its role.
     */
    val MS_LAYERS = setOf("ms_cup", "ms_base", "ms_tight")

    /**
     * Roles shown by default in the full drawer when the user has made no choice.
     */
    val DEFAULT_ON = setOf(
        "ema20", "ema50", "last", "entry", "stop", "target", "support", "resistance",
        "demand", "sig_buy", "sig_sell",
        "yukp", "poc",   // Active Zone is ON by default
        "stair",
        "ezvp",
        "volume",
        "ms_cup", "ms_base", "ms_tight"); // Major Structure shown by default

    /**
     * Roles the phone shows by default when the user has made no choice.
     */
    val PHONE_DEFAULT_ON = setOf("ema20", "ema50", "last", "entry", "stop", "target", "volume");

    /** Drawer groups + the roles in each (drawer order; drives "Show on chart"). */
    val DRAWER_GROUPS: List<Pair<String, List<String>>> = listOf(
        "Levels" to listOf("last", "entry", "stop", "target", "support", "resistance", "poc", "price_target"),
        "Zones" to listOf("demand", "supply", "yukp", "yukp_area", "bigmove"),
        "Signals" to listOf("sig_buy", "sig_sell", "stair", "supervol"),
        "Patterns" to listOf("ms_cup", "ms_base", "ms_tight", "pattern", "trendline", "analyst", "composite", "order_block", "cs_events",
            "cone_long", "cone_short", "cone_neutral", "hist_cone"),
        "Volume" to listOf("volume", "ezvp"),
        "Moving averages" to listOf("ema20", "ema50"),
        "News & AI" to listOf("sentiment", "news_pos", "news_neg", "news_neu", "earn_beat", "earn_miss",
            "earn_next", "upgrade", "downgrade", "insider_buy", "insider_sell"),
    )

    /** Display label of a role; an unknown role shows its id. */
    fun label(role: String) = ROLES[role]?.first ?: role

    /** Color of a role; an unknown or missing role gets a neutral gray. */
    fun color(role: String?): Long = (ROLES[role]?.second ?: 0xFF94A3B8)

    /** The Show-on-chart group a role belongs to. */
    fun groupOf(role: String) = DRAWER_GROUPS.firstOrNull { it.second.contains(role) }?.first ?: "Other"

    /** Layers filter: by role LABEL or role ID; an empty query matches every role. */
    fun matches(role: String, q: String): Boolean {
        val s = q.trim().lowercase()
        // A blank or whitespace-only query matches every role.
        if (s.isEmpty()) return true
        // The label is compared in lowercase. The id is used as it is, so it matches only because
        // the query has been lowercased.
        return label(role).lowercase().contains(s) || role.contains(s)
    }

    // news-timeline event drawing kind → role.
    private val EVENT_ROLE = mapOf(
        "earn_beat" to "earn_beat", "earn_miss" to "earn_miss",
        "upgrade" to "upgrade", "downgrade" to "downgrade",
        "insider_buy" to "insider_buy", "insider_sell" to "insider_sell",
    )

    // forecast cone/path color → which cone role.
    private val CONE_ROLE = mapOf(
        "#22c55e" to "cone_long", "#ef4444" to "cone_short",
    )

    /**
     * Map a server drawing to its overlay role, or null when it has none.
     */
    fun roleOf(d: Drawing): String? {
        val lbl = d.label.orEmpty()
        val lower = lbl.lowercase()
        val head = lbl.split(" ").firstOrNull().orEmpty()
        val layer = d.layer
        val type = d.type
        // Major Structure drawings use their layer as the role.
        if (layer in MS_LAYERS) return layer
        // news timeline events
        if (type == "event") return if (d.kind == "news") d.role else EVENT_ROLE[d.kind]
        // earnings countdown
        if (type == "vline") return "earn_next"
        // analyst price target
        if (type == "ptband") return "price_target"
        // history-analog cone
        if (type == "hcone") return "hist_cone"
        // structure signal markers (Stair) + "big moves" markers (bigmove) keep their own
        // role; any other marker is a reversal-arrow signal.
        if (type == "marker") return when (layer) { "stair", "bigmove" -> layer; else -> if (d.side == "SELL") "sig_sell" else "sig_buy" }
        // level lines: labels starting with "R" are resistance, the rest support.
        if (layer == "levels") return if (lbl.startsWith("R")) "resistance" else "support"
        // forecast cone / breakout path (dynamic long/short color)
        if (layer == "forecast") return when (type) {
            "cone", "path" -> CONE_ROLE[d.color.orEmpty().lowercase()] ?: "cone_neutral"
            else -> null
        }
        // trade plan zone
        if (layer == "plan") return if (type == "zone") "entry" else null
        // supply/demand zones carry their kind in the label.
        if (type == "zone" && (layer == "supply_demand" || layer == "analyst")) {
            // Supply is checked before demand, so a label that mentions both maps to supply. Zones
            // that mention neither fall through to the checks below. An analyst zone with neither
            // word ends up as "analyst".
            if (lower.contains("supply")) return "supply"
            if (lower.contains("demand")) return "demand"
        }
        // analyst levels/setup: text and Entry/Stop/Target lines get no role
        if (layer == "analyst") {
            // Entry, Stop and Target lines on the analyst layer get no role, so they are not
            // counted twice next to the roles the trade plan registers. The check uses the first
            // space-separated word of the label, which is case-sensitive.
            if (type == "text" || (type == "hline" && head in setOf("Entry", "Stop", "Target"))) return null
            if (type == "hline" && head in setOf("Support", "Resistance")) return head.lowercase()
            return "analyst"
        }
        // This also matches "area" inside longer words in the lowercased label.
        if (layer == "yukp") return if (lower.contains("area")) "yukp_area" else "yukp"
        if (layer == "composite") return if (type == "composite") "composite" else null
        // only the volume-profile gradient (type vprofile) maps to ezvp.
        if (layer == "ezvp") return if (type == "vprofile") "ezvp" else null
        // Layers not handled above fall back to "analyst". A missing layer does too, because a
        // null key finds nothing in the map.
        return mapOf(
            "trendlines" to "trendline", "patterns" to "pattern", "supervol_line" to "supervol",
        )[layer] ?: "analyst" // any other layer falls back to analyst
    }

    /** A role present in the snapshot with its count; entries are returned in ROLES order. */
    data class Entry(val role: String, val count: Int)

    fun entries(s: Snapshot): List<Entry> {
        val order = ROLES.keys.toList()
        val counts = LinkedHashMap<String, Int>()
        // Without n the role is only registered (count unchanged).
        fun push(role: String, n: Int = 0) { counts[role] = (counts[role] ?: 0) + n }
        // An EMA series present: both EMA lines.
        if (s.series["ema20"] != null) { push("ema20"); push("ema50") }
        if (s.price?.lastClose != null) push("last")
        /**
         * A null volumeAvailable counts as available. Only an explicit false, or having no
         * candles, hides volume.
         */
        if (s.volumeAvailable != false && s.candles.isNotEmpty()) push("volume")
        // Any non-empty sentiment strip counts its points.
        val sentStrip = s.intel?.sentimentStrip.orEmpty()
        if (sentStrip.isNotEmpty()) push("sentiment", sentStrip.size)
        /**
         * Entry and stop are registered only when the plan has a stop. Targets also need at least
         * one target, so a plan without a stop registers none of the three.
         */
        s.tradePlan?.let { tp -> if (tp.stop != null) { push("entry"); push("stop"); if (tp.targets.isNotEmpty()) push("target") } }
        for (d in s.drawings) {
            val r = roleOf(d) ?: continue
            push(r, 1)
            // An Active Zone box with a known POC also registers the POC role.
            if (r == "yukp" && d.type == "zone" && yukpPoc(s, d) != null) push("poc")
            // Composite drawings add their order blocks to the order_block role.
            if (d.type == "composite" && d.orderBlocks.isNotEmpty())
                // Every order block in a composite drawing is counted, added on top of the count
                // the drawing itself contributes.
                push("order_block", d.orderBlocks.size)
        }
        // Keep known roles only, ordered as in ROLES.
        return counts.filterKeys { it in ROLES }.map { Entry(it.key, it.value) }
            .sortedBy { order.indexOf(it.role) }
    }

    /**
     * POC of an Active Zone: from the bigmove_yukp module box when its top matches the drawing,
     * else parsed from the drawing label.
     */
    fun yukpPoc(s: Snapshot, d: Drawing): Double? {
        // Only the first bigmove_yukp module result is read. A "box" detail that is not a JSON
        // object is treated as missing.
        val box = (s.moduleResults.firstOrNull { it.moduleId == "bigmove_yukp" }
            ?.details?.get("box") as? JsonObject)
        val poc = (box?.get("poc") as? JsonPrimitive)?.content?.toDoubleOrNull()
        val top = (box?.get("top") as? JsonPrimitive)?.content?.toDoubleOrNull()
        // The module box POC is used only when its top equals this drawing's top exactly. Both are
        // Doubles, so any difference in parsing makes it fall back to the label. A missing top
        // never matches a non-null drawing top.
        if (poc != null && top == d.top) return poc
        return Regex("POC\\s*([0-9.]+)").find(d.label.orEmpty())?.groupValues?.get(1)?.toDoubleOrNull()
    }

    /**
     * The role's shown state: an explicit user choice wins, else the platform default (phone grid
     * vs full drawer).
     */
    fun shown(role: String, choices: Map<String, Boolean>, phone: Boolean): Boolean =
        choices[role] ?: (if (phone) PHONE_DEFAULT_ON else DEFAULT_ON).contains(role)
}
