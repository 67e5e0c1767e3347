// Stand-in for the DalteLix service, written for this project: NOT the real service.
// Builds the replies of one analysis (snapshot, intel, AI view, chart image) from the generated bars.
package com.daltelix.stub

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Plain Kotlin values (maps, lists, numbers, strings) to JSON; null map entries are left out. */
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Double -> if (v.isNaN() || v.isInfinite()) JsonNull else JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}

internal val TFS = Tf.SEC.keys.toList()

private fun word(dir: String) = when (dir) { "LONG" -> "up (long)"; "SHORT" -> "down (short)"; else -> "nowhere clear" }

/** One analysis job's result: computed from the series when the job completes. */
internal class Analysis(private val market: Market, val id: String, val t: String, val tf: String, val session: String) {
    val sym = symOf(t)
    val ser = market.series(t, tf)
    val read = Read(ser)
    private val forming = ser.forming.let { B(it.t, it.o, it.h, it.l, it.c, it.v) }
    private val probs = read.hitProbs(MULTS)
    val plan = tradePlan(read, probs)
    private val at = Instant.now().toString()
    private val sg = if (read.dir == "LONG") 1 else -1

    private val reasons = with(read) { listOf(
        "EMA20 ${sym.rd(e20.last())} is ${if (spread >= 0) "above" else "below"} EMA50 ${sym.rd(e50.last())} by ${"%.2f".format(abs(spread))} ATR",
        "10-bar momentum ${"%+.1f".format(mom)} ATR",
        "Price sits at ${(pos * 100).toInt()}% of its 60-bar range (${sym.rd(s2)} - ${sym.rd(r2)})") }
    private val contradictions = listOfNotNull(
        "Momentum points the other way".takeIf { read.dir != "NEUTRAL" && read.momDir != "NEUTRAL" && read.momDir != read.dir },
        "Price is on the other side of its range".takeIf { read.dir != "NEUTRAL" && read.levelDir != "NEUTRAL" && read.levelDir != read.dir })

    private fun module(id: String, label: String, dir: String, summary: String, status: String = "READY",
                       codes: List<String> = emptyList(), details: Map<String, Any?>? = null) = mapOf(
        "module_id" to id, "label" to label, "version" to "1.0", "status" to status, "direction" to dir, "summary" to summary,
        "reason_codes" to codes, "input_bar_end_utc" to iso(Tf.next(tf, read.last.t)), "computed_at" to at, "details" to details)

    private fun level(kind: String, label: String, price: Double) = mapOf("type" to "hline", "layer" to "levels", "kind" to kind,
        "label" to "$label ${sym.rd(price)}", "price" to sym.rd(price), "source_module" to "levels", "stable_id" to "levels:$label",
        "style" to mapOf("color" to if (kind == "support") "#5eead4" else "#fda4af", "dash" to true))

    private fun zone(kind: String, b: B, top: Double, bottom: Double) = mapOf("type" to "zone", "layer" to "supply_demand",
        "kind" to kind, "label" to "${kind.replaceFirstChar { it.uppercase() }} zone ${sym.rd(bottom)}-${sym.rd(top)}",
        "top" to sym.rd(top), "bottom" to sym.rd(bottom), "t1" to b.t.toDouble(), "source_module" to "zones", "stable_id" to "zones:$kind")

    val drawings: List<Map<String, Any?>> = with(read) {
        val near = 0.1 * atr
        listOfNotNull(level("support", "S1", s1), level("support", "S2", s2).takeIf { s1 - s2 > near },
            level("resistance", "R1", r1), level("resistance", "R2", r2).takeIf { r2 - r1 > near },
            zone("demand", demand, max(minOf(demand.o, demand.c), demand.l + 0.3 * atr), demand.l),
            zone("supply", supply, supply.h, minOf(maxOf(supply.o, supply.c), supply.h - 0.3 * atr)))
    }

    /** The snapshot without intel (which the server adds: PENDING on the first read, READY later). */
    val snapshot: Map<String, Any?> = with(read) {
        val shown = bars.takeLast(300); val off = n - shown.size
        val prev = bars[n - 2].c
        val dirs = listOf(dir, momDir, levelDir)
        val higher = listOf("1W", "1M").filter { TFS.indexOf(it) > TFS.indexOf(tf) }.map { h ->
            val r = Read(market.series(t, h))
            mapOf("timeframe" to h, "status" to "READY", "last_closed_bar_utc" to iso(r.last.t),
                "bias" to when (r.dir) { "LONG" -> "bullish"; "SHORT" -> "bearish"; else -> "neutral" },
                "signal" to "EMA20 ${if (r.spread >= 0) "above" else "below"} EMA50")
        }
        mapOf(
            "analysis_id" to id, "schema_version" to "stub-1", "generated_at_utc" to at, "display_ticker" to t,
            "asset_class" to sym.assetClass, "volume_available" to sym.hasVolume, "timeframe" to tf, "session" to session,
            "market_state" to "OPEN", "last_closed_bar_utc" to iso(last.t), "last_closed_bar_close_utc" to iso(Tf.next(tf, last.t)),
            "data_source" to mapOf("feed" to "stand-in", "delayed" to (sym.t == "futures"), "symbol" to t,
                "source_timeframe" to tf, "closed_bars_used" to n),
            "adjustment_policy" to "split and dividend adjusted", "overall_status" to "OK",
            "price" to mapOf("last_close" to last.c, "prev_close" to prev, "change_pct" to r3((last.c / prev - 1) * 100)),
            "direction" to dir, "confidence_heuristic" to conf,
            "module_results" to listOf(
                module("ema_trend", "EMA 20/50 trend", dir, reasons[0]),
                module("momentum", "Momentum (10 bars)", momDir, reasons[1]),
                module("levels", "Support / resistance range", levelDir, reasons[2]),
                if (sym.hasVolume) module("volume", "Volume", "NEUTRAL", "Last bar volume ${last.v?.toLong()}")
                else module("volume", "Volume", "NEUTRAL", "No traded volume", "UNSUPPORTED", listOf("NO_VOLUME"), mapOf("by_design" to true))),
            "drawings" to drawings, "trade_plan" to plan, "higher_timeframes" to higher,
            "consensus" to mapOf("status" to "OK", "reason" to "${dirs.count { it == dir }} of 3 modules lean ${dir.lowercase()}",
                "note" to "direction follows the EMA trend", "module_direction_count" to dirs.groupingBy { it }.eachCount()),
            "text" to mapOf("headline" to "$t $tf leans ${word(dir)}, confidence $conf", "reasons" to reasons,
                "contradictions" to contradictions, "source" to "template",
                "invalidation" to (plan["invalidation"] ?: "A close back across EMA50 (${sym.rd(e50.last())})")),
            "warnings" to listOfNotNull(
                mapOf("code" to "FORMING_BAR_EXCLUDED", "text" to "The forming bar is not used in the analysis"),
                mapOf("code" to "CLOSED_BAR_PRICE", "text" to "Price is the last closed bar's close"),
                mapOf("code" to "NO_VOLUME", "text" to "No traded volume for this market").takeIf { !sym.hasVolume },
                mapOf("code" to "DELAYED_SOURCE", "text" to "Futures data is delayed").takeIf { sym.t == "futures" },
                mapOf("code" to "EXTENDED_SESSION", "text" to "Includes pre and after market").takeIf { session == "extended" }),
            "candles" to shown.map { it.row(tf) }, "forming_bar" to forming.obj(),
            "series" to mapOf("ema20" to shown.indices.map { listOf(shown[it].t, sym.rd(e20[off + it])) },
                "ema50" to shown.indices.map { listOf(shown[it].t, sym.rd(e50[off + it])) }),
            "bar_seconds" to Tf.SEC.getValue(tf),
            "version_manifest" to mapOf("app" to "daltelix-stand-in 1.0", "manifest_hash" to "%08x".format("ema20|ema50|levels|zones|plan".hashCode())),
            "disclaimer" to "Stand-in server: generated prices, not market data and not investment advice.",
            "job_status" to "COMPLETED", "requested_id" to id,
        )
    }

    /** Fundamentals, news and the history check; made when first asked for, from the daily bars. */
    val intel: Map<String, Any?> by lazy {
        val daily = if (tf == "1D") read else Read(market.series(t, "1D"))
        val (nw, strip) = news(daily)
        mapOf("status" to "READY", "fundamentals" to fundamentals(sym, read.last.c, LocalDate.now(ZoneOffset.UTC)),
            "news" to nw, "sentiment_strip" to strip, "hist" to hist(daily, plan, probs))
    }

    val ai: Map<String, Any?> get() = mapOf(
        "status" to "READY", "stance" to read.dir, "conviction" to read.conf, "method" to "template", "generated_at_utc" to Instant.now().toString(),
        "headline" to "$t on the $tf chart leans ${word(read.dir)}", "bullets" to reasons,
        "risks" to contradictions + listOfNotNull(plan["stop"]?.let { "The plan gives up at $it" }),
        "catalysts" to listOfNotNull(
            if (read.dir == "SHORT") "A break below support ${sym.rd(read.s1)}" else "A break above resistance ${sym.rd(read.r1)}",
            (intel["fundamentals"] as Map<*, *>).let { f -> (f["next_earnings"] as? Map<*, *>)?.get("date")?.let { "Earnings on $it" } }),
    )

    /** A w x h PNG of the bars between from and to (the snapshot's last 120 when the window holds fewer than two). */
    fun png(w0: Int, h0: Int, roles: Set<String>?, from: Long?, to: Long?, tz: ZoneId): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val w = w0.coerceIn(200, 4000); val h = h0.coerceIn(150, 3000)
        val all = ser.bars.toList()
        val closes = ema(all.map { it.c }, 20) to ema(all.map { it.c }, 50)
        var idx = if (from == null && to == null) emptyList()
        else all.indices.filter { (from == null || all[it].t >= from) && (to == null || all[it].t <= to) }
        if (idx.size < 2) idx = all.indices.filter { all[it].t <= read.last.t }.takeLast(120)
        val bars = idx.map { all[it] }
        fun shown(r: String) = roles == null || r in roles
        val lines = mutableListOf<Triple<Double, Color, String>>()
        if (shown("last")) lines += Triple(read.last.c, Color(0xF8FAFC), "")
        for (d in drawings.filter { it["type"] == "hline" && shown(it["kind"] as String) })
            lines += Triple(d["price"] as Double, if (d["kind"] == "support") Color(0x5EEAD4) else Color(0xFDA4AF), (d["label"] as String).take(2))
        @Suppress("UNCHECKED_CAST") (plan["entry_zone"] as? List<Double>)?.takeIf { shown("entry") }?.forEach { lines += Triple(it, Color(0x38BDF8), "E") }
        (plan["stop"] as? Double)?.takeIf { shown("stop") }?.let { lines += Triple(it, Color(0xF43F5E), "SL") }
        @Suppress("UNCHECKED_CAST") (plan["targets"] as? List<Map<String, Any?>>)?.takeIf { shown("target") }
            ?.forEach { lines += Triple(it["price"] as Double, Color(0x818CF8), it["tag"] as String) }
        val lo0 = bars.minOf { it.l }; val hi0 = bars.maxOf { it.h }; val padP = (hi0 - lo0) * 0.06 + 1e-9
        val lo = lo0 - padP; val hi = hi0 + padP
        val left = 8; val top = 28; val pw = w - 78; val ph = h - 52
        fun x(i: Int) = left + ((i + 0.5) * pw / bars.size).toInt()
        fun y(p: Double) = top + ((hi - p) / (hi - lo) * ph).toInt()
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(0x0B1220); g.fillRect(0, 0, w, h)
        g.clipRect(left, top, pw, ph)
        for (d in drawings.filter { it["type"] == "zone" && shown(it["kind"] as String) }) {
            val x0 = bars.indexOfFirst { it.t >= (d["t1"] as Double).toLong() }.let { if (it < 0) left + pw else x(it) }
            val y0 = y(d["top"] as Double); val y1 = y(d["bottom"] as Double)
            g.color = if (d["kind"] == "demand") Color(34, 197, 94, 50) else Color(239, 68, 68, 50)
            g.fillRect(x0, y0, left + pw - x0, max(1, y1 - y0))
        }
        val bw = max(1, (pw / bars.size * 0.7).toInt())
        bars.forEachIndexed { i, b ->
            g.color = if (b.c >= b.o) Color(0x22C55E) else Color(0xEF4444)
            g.drawLine(x(i), y(b.h), x(i), y(b.l))
            g.fillRect(x(i) - bw / 2, y(max(b.o, b.c)), bw, max(1, y(minOf(b.o, b.c)) - y(max(b.o, b.c))))
        }
        for ((k, col) in listOf(0 to Color(0xA3E635), 1 to Color(0xF59E0B))) {
            if (!shown(if (k == 0) "ema20" else "ema50")) continue
            val e = if (k == 0) closes.first else closes.second
            g.color = col; g.stroke = BasicStroke(1.5f)
            for (m in 1 until idx.size) g.drawLine(x(m - 1), y(e[idx[m - 1]]), x(m), y(e[idx[m]]))
        }
        g.stroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(6f, 5f), 0f)
        for ((p, col, _) in lines) { g.color = col; g.drawLine(left, y(p), left + pw, y(p)) }
        g.clip = null
        runCatching {  // text needs fonts; the image is still made without them
            g.font = Font(Font.SANS_SERIF, Font.PLAIN, 12)
            val fmt = DateTimeFormatter.ofPattern(if (Tf.SEC.getValue(tf) >= 86400) "yyyy-MM-dd" else "MM-dd HH:mm")
            fun time(b: B) = Instant.ofEpochSecond(b.t).atZone(if (Tf.SEC.getValue(tf) >= 86400) ZoneOffset.UTC else tz).format(fmt)
            g.color = Color(0xE2E8F0); g.drawString("$t · $tf · ${session} · ${word(read.dir)} · conf ${read.conf} · stand-in data", left, 18)
            g.color = Color(0x94A3B8)
            g.drawString(time(bars.first()), left, h - 8)
            time(bars.last()).let { s -> g.drawString(s, left + pw - g.fontMetrics.stringWidth(s), h - 8) }
            for (p in listOf(hi0, lo0)) if (lines.none { abs(y(it.first) - y(p)) < 14 }) g.drawString(sym.rd(p).toString(), left + pw + 6, y(p) + 4)
            for ((p, col, tag) in lines) if (p in lo..hi) { g.color = col; g.drawString("$tag ${sym.rd(p)}".trim(), left + pw + 6, y(p) + 4) }
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

/** Pooled walk-forward statistics of the EMA-state calls over a fixed basket's daily bars. */
internal fun backtest(market: Market): Map<String, Any?> {
    val basket = listOf("SPY", "QQQ", "AAPL", "MSFT", "NVDA")
    val reads = basket.map { Read(market.series(it, "1D")) }
    return mapOf("generated_at_utc" to Instant.now().toString(), "model_version" to "stand-in-ema-state-1",
        "basket" to basket, "horizons_trading_days" to HORIZONS,
        "pooled" to HORIZONS.associate { h ->
            val st = reads.map { HorizonStats(it, h) }
            val trades = st.sumOf { it.trades }
            val base = if (trades == 0) 0.5 else st.sumOf { it.base * it.trades } / trades
            h.toString() to mapOf("tickers" to basket.size, "baseline_always_up_trade_weighted" to r3(base),
                "brier_mean" to r3(st.map { it.brier / max(1, it.tests) }.average()),
                "brier_climatology_mean" to r3(st.map { it.brierClim / max(1, it.tests) }.average())) +
                HorizonStats.verdict(st.sumOf { it.hits }, trades, base)
        })
}
