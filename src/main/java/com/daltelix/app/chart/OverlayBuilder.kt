package com.daltelix.app.chart

import com.daltelix.app.data.Drawing
import com.daltelix.app.data.Snapshot
import com.daltelix.app.domain.Fmt
import com.daltelix.app.domain.Roles
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

object OverlayBuilder {

    /** Short marker label for a drawing's source module. */
    fun markerText(d: Drawing): String {
        val short = mapOf(
            "supervol" to "SV", "batfh" to "BF", "sd_v31" to "SD",
            "cont_setup" to "ST", "bigmove_box" to "BM", "bigmove_yukp" to "YK",
        )
        // Unlisted modules get an empty label. The "marketsmith" module shows at most 8 characters
        // of its own label.
        return short[d.sourceModule] ?: if (d.sourceModule == "marketsmith") d.label?.take(8) ?: "" else ""
    }

    fun tag(prefix: String, price: Double, digits: Int): String =
        (if (prefix.isEmpty()) "" else "$prefix ") + Fmt.axisPrice(price, digits)

    /**
     * The entry edge closest to the reference price. No reference price → midpoint.
     */
    fun entryEdge(lo: Double, hi: Double, last: Double?): Double =
        if (last == null) (lo + hi) / 2 else if (abs(last - lo) <= abs(last - hi)) lo else hi

    fun build(s: Snapshot, shown: (String) -> Boolean): Overlay {
        val pxDigits = Fmt.pxDigits(s)
        val items = s.drawings
            .mapNotNull { d -> Roles.roleOf(d)?.let { d.copy(role = it) } }
            .filter { shown(it.role!!) || (it.type == "composite" && shown("order_block")) }

        val hlines = mutableListOf<HLine>()
        val levelPrices = mutableListOf<Double>()
        fun line(price: Double?, role: String, dashed: Boolean, text: String) {
            // Null and NaN prices never reach levelPrices, so the range computed from it stays
            // finite.
            if (price == null || price.isNaN()) return
            levelPrices += price
            hlines += HLine(price, role, dashed, text)
        }

        val lastClose = s.price?.lastClose
        // The tag is built only when a close exists; line() drops the null price anyway.
        if (shown("last")) line(lastClose, "last", true, lastClose?.let { tag("", it, pxDigits) }.orEmpty())

        val plan = s.tradePlan
        if (plan?.stop != null) {
            val lo = plan.entryLo; val hi = plan.entryHi
            if (lo != null && hi != null && shown("entry")) {
                // Only the entry edge closest to price gets a label; the
                // opposite edge stays an unlabeled reference. With no
                // reference price, the midpoint convention applies.
                val ref = entryEdge(lo, hi, lastClose)
                // With no reference price, ref is the midpoint and matches neither edge, so
                // neither gets a label unless lo == hi. If lo == hi, both lines carry the label.
                line(lo, "entry", true, if (ref == lo) tag("E", lo, pxDigits) else "")
                line(hi, "entry", true, if (ref == hi) tag("E", hi, pxDigits) else "")
            }
            if (shown("stop")) line(plan.stop, "stop", false, tag("SL", plan.stop, pxDigits))
            if (shown("target")) plan.targets.forEach { t ->
                t.price?.let { p -> line(p, "target", true, tag(t.tag ?: "T", p, pxDigits)) }
            }
        }

        // Plain level lines, deduplicated by role and price to the cent.
        val seenLevels = HashSet<String>()
        val levelLines = items.filter { (it.type == "hline" && it.axisTag != true && it.layer != "plan") }
        for (d in levelLines) {
            val p = d.price ?: continue
            // Rounding to two decimals merges nearby prices. For example, 101.004 and 100.996 both
            // key as "101.00", and only the first is drawn.
            val k = "${d.role}|${"%.2f".format(Locale.US, p)}"
            if (seenLevels.add(k)) {
                val t = when (d.role) { "support" -> "S"; "resistance" -> "R"; else -> "" }
                line(p, d.role!!, d.dashed, tag(t, p, pxDigits))
            }
        }
        // YUKP zones contribute their point of control as a labelled line.
        if (shown("poc")) {
            for (z in items.filter { it.role == "yukp" && it.type == "zone" }) {
                Roles.yukpPoc(s, z)?.let { p -> line(p, "poc", false, tag("POC", p, pxDigits)) }
            }
        }

        val zones = items.filter { it.type == "zone" }
        zones.forEach { z -> z.top?.let { levelPrices += it }; z.bottom?.let { levelPrices += it } }
        // Profile POCs also count toward the price range.
        val vprofiles = items.filter { it.type == "vprofile" }
        vprofiles.forEach { it.poc?.let(levelPrices::add) }

        // Keep only markers anchored on a bar present in the candles.
        val knownBuckets = s.candles.mapNotNull { it.getOrNull(0)?.toLong() }.toHashSet()
        // Cap each source module to its 12 most recent markers.
        val markersCapped = items.filter { it.type == "marker" && it.points.isNotEmpty() }
            .filter { it.points[0].getOrNull(0)?.toLong() in knownBuckets }
            .let { ms ->
                val seen = HashMap<String?, Int>()
                // Walking newest-first, merge returns the running count for the module, so only
                // the first 12 seen per module pass. Reversing back restores list order, keeping
                // the last 12 of each module.
                ms.reversed().filter { (seen.merge(it.sourceModule, 1) { a, b -> a + b } ?: 0) <= 12 }
                    .reversed()
            }
        // Events may also sit on the forming bar.
        val eventBuckets = HashSet(knownBuckets).also { k -> s.formingBar?.let { k += it.t } }
        fun members(type: String) = items.filter { it.type == type }
        // News events are kept out of the event lane.
        val events    = members("event").filter { it.kind != "news" && it.tNum?.toLong() in eventBuckets }
        val segments  = items.filter {
            it.type in setOf("segment", "polyline") || (it.type == "path" && it.layer != "forecast")
        }
        val cones     = items.filter { it.type == "cone" || (it.type == "path" && it.layer == "forecast") }
        val hcones    = members("hcone")
        val vlines    = members(type = "vline")
        val ptbands   = members(type = "ptband")
        // Composites follow the order-block toggle.
        val composites = if (shown("order_block")) members(type = "composite") else emptyList()

        return Overlay(zones, hlines, segments, cones, hcones, markersCapped, events,
            vlines, ptbands, vprofiles, composites, levelPrices)
    }

    /**
     * Split cone points (time, price) into two edges at the first point that
     * returns to the starting time (or the middle if none); each edge sorted by time.
     */
    fun coneEdges(pts: List<List<Double?>>): Pair<List<Pair<Double, Double>>, List<Pair<Double, Double>>> {
        val p = pts.mapNotNull { v -> val t = v.getOrNull(0); val pr = v.getOrNull(1); if (t == null || pr == null) null else t to pr }
        if (p.isEmpty()) return emptyList<Pair<Double, Double>>() to emptyList()
        // The search starts at index 1 so the start point cannot match itself. With no return,
        // e.g. 5 points, apex = 2 and the edges hold 2 and 3 points.
        val apex = ((1 until p.size).firstOrNull { p[it].first == p[0].first } ?: -1)
            .let { if (it < 0) p.size / 2 else it }
        // When a point does return to the start time at index i, the first edge is points 0 to i-1
        // and the second starts with the returning point.
        return p.subList(0, apex).sortedBy { it.first } to p.subList(apex, p.size).sortedBy { it.first }
    }

    /** Bars of room right of the candles for the overlays: covers the plan
     *  horizon and every hcone's last time. */
    fun futureRoom(s: Snapshot): Int {
        var need = s.tradePlan?.inputs?.horizonBars ?: 20
        // With no candles there is no time origin, so hcones are ignored and only the horizon plus
        // padding is returned.
        val last = s.candles.lastOrNull()?.getOrNull(0) ?: return need + 4
        for (h in s.drawings.filter { it.type == "hcone" }) {
            // Example: last = 1000, the hcone ends at 19000 and barSeconds = 3600. That gives 5
            // bars plus 2, so 7, which is then kept only if larger than the horizon.
            h.tList.lastOrNull()?.let { need = max(need, Math.round((it - last) / s.barSeconds).toInt() + 2) }
        }
        // Four extra bars are always added past the furthest need.
        return need + 4
    }
}
