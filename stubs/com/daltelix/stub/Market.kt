// Stand-in for the DalteLix service, written for this project: NOT the real service.
// Generated market data (a seeded random walk per symbol and timeframe) and a plain analysis of it.
package com.daltelix.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Random
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** One symbol of the list: s symbol, n name, t kind, x exchange, base price. */
internal class Sym(val s: String, val n: String, val t: String, val x: String?, val base: Double) {
    val assetClass get() = if (t == "stock") "us_equity" else t
    val hasVolume get() = t != "index" && t != "forex"
    /** Daily volatility of the walk. */
    val vol get() = when (t) { "etf", "index" -> 0.011; "forex" -> 0.005; "crypto" -> 0.035; "futures" -> 0.013; else -> 0.018 }
    fun rd(v: Double): Double { val f = if (base < 20) 1e4 else 1e2; return Math.round(v * f) / f }
}

internal val SYMBOLS = listOf(
    Sym("AAPL", "Apple Inc.", "stock", "NASDAQ", 190.0), Sym("MSFT", "Microsoft Corporation", "stock", "NASDAQ", 420.0),
    Sym("NVDA", "NVIDIA Corporation", "stock", "NASDAQ", 120.0), Sym("TSLA", "Tesla Inc.", "stock", "NASDAQ", 240.0),
    Sym("AMZN", "Amazon.com Inc.", "stock", "NASDAQ", 180.0), Sym("META", "Meta Platforms Inc.", "stock", "NASDAQ", 500.0),
    Sym("GOOGL", "Alphabet Inc. Class A", "stock", "NASDAQ", 170.0), Sym("JPM", "JPMorgan Chase & Co.", "stock", "NYSE", 200.0),
    Sym("SPY", "SPDR S&P 500 ETF Trust", "etf", "NYSE Arca", 520.0), Sym("QQQ", "Invesco QQQ Trust", "etf", "NASDAQ", 450.0),
    Sym("IWM", "iShares Russell 2000 ETF", "etf", "NYSE Arca", 205.0), Sym("DIA", "SPDR Dow Jones Industrial Average ETF", "etf", "NYSE Arca", 390.0),
    Sym("SPX", "S&P 500 Index", "index", "CBOE", 5200.0), Sym("NDX", "Nasdaq 100 Index", "index", "NASDAQ", 18000.0),
    Sym("DJI", "Dow Jones Industrial Average", "index", "DJ", 39000.0), Sym("RUT", "Russell 2000 Index", "index", "FTSE Russell", 2050.0),
    Sym("VIX", "CBOE Volatility Index", "index", "CBOE", 15.0),
    Sym("EURUSD", "Euro / US Dollar", "forex", "FX", 1.08), Sym("GBPUSD", "British Pound / US Dollar", "forex", "FX", 1.27),
    Sym("USDJPY", "US Dollar / Japanese Yen", "forex", "FX", 151.0),
    Sym("BTC-USD", "Bitcoin", "crypto", "Crypto", 65000.0), Sym("ETH-USD", "Ethereum", "crypto", "Crypto", 3200.0),
    Sym("SOL-USD", "Solana", "crypto", "Crypto", 150.0),
    Sym("ES=F", "E-mini S&P 500 Futures", "futures", "CME", 5220.0), Sym("NQ=F", "E-mini Nasdaq 100 Futures", "futures", "CME", 18100.0),
    Sym("GC=F", "Gold Futures", "futures", "COMEX", 2350.0), Sym("CL=F", "Crude Oil Futures", "futures", "NYMEX", 78.0),
)

private val FIAT = setOf("USD", "EUR", "GBP", "JPY", "CHF", "CAD", "AUD", "NZD")

/** A listed symbol, or one made up for any other valid ticker (its kind guessed from its shape). */
internal fun symOf(t: String): Sym = SYMBOLS.firstOrNull { it.s == t } ?: when {
    t.length == 7 && t[3] == '/' && t.split('/').all { it in FIAT } -> "forex"
    Regex("^[A-Z0-9]{2,10}([-/](USD|USDT|USDC|EUR)|USDT|USDC)$").matches(t) -> "crypto"
    t.startsWith("^") -> "index"
    t.endsWith("=F") || t.startsWith("/") -> "futures"
    else -> "stock"
}.let { Sym(t, t, it, null, if (it == "forex") 0.5 + Math.floorMod(t.hashCode(), 100) / 50.0 else 20.0 + Math.floorMod(t.hashCode(), 480)) }

internal fun seed(s: String): Long = s.hashCode().toLong() * 2654435761L xor 0x5DEECE66DL

internal fun iso(t: Long): String = Instant.ofEpochSecond(t).toString()
internal fun day(t: Long): String = Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC).toLocalDate().toString()

/** Timeframes: bar length, clock alignment, history length. */
internal object Tf {
    val SEC = linkedMapOf("1m" to 60L, "5m" to 300L, "15m" to 900L, "1h" to 3600L, "4h" to 14400L,
        "1D" to 86400L, "1W" to 604800L, "1M" to 2592000L)
    private fun date(t: Long) = LocalDate.ofEpochDay(Math.floorDiv(t, 86400L))
    /** Start of the bar holding [s]: weeks start on Monday, months on the 1st (UTC). */
    fun align(tf: String, s: Long): Long = when (tf) {
        "1W" -> { val d = Math.floorDiv(s, 86400L); (d - Math.floorMod(d + 3, 7)) * 86400L }
        "1M" -> date(s).withDayOfMonth(1).toEpochDay() * 86400L
        else -> s - Math.floorMod(s, SEC.getValue(tf))
    }
    fun next(tf: String, t: Long) = if (tf == "1M") date(t).plusMonths(1).toEpochDay() * 86400L else t + SEC.getValue(tf)
    fun prev(tf: String, t: Long) = if (tf == "1M") date(t).minusMonths(1).toEpochDay() * 86400L else t - SEC.getValue(tf)
    fun history(tf: String) = when (tf) { "1M" -> 240; "1W" -> 600; else -> 1500 }
}

internal class B(val t: Long, var o: Double, var h: Double, var l: Double, var c: Double, var v: Double?) {
    fun row(tf: String) = listOf(t, o, h, l, c, v, Tf.next(tf, t))
    fun obj() = mapOf("t" to t, "o" to o, "h" to h, "l" to l, "c" to c, "v" to v)
}

/** The symbol's quote: one price shared by all its timeframes, moving with the clock. */
internal class Quote(val sym: Sym, nowMs: Long) {
    private val rnd = Random(seed(sym.s + "|quote"))
    private var p = sym.base * exp(rnd.nextGaussian() * 0.03)
    private var atMs = nowMs
    fun at(nowMs: Long): Double {
        val steps = (nowMs - atMs) / 1000
        if (steps > 0) { p *= exp(rnd.nextGaussian() * sym.vol / 100 * sqrt(min(steps, 3600L).toDouble())); atMs += steps * 1000 }
        return p
    }
}

/** Closed bars from a fixed start plus the forming bar; new bars close as the clock passes their end. */
internal class Series(val sym: Sym, val tf: String, private val quote: Quote, nowMs: Long) {
    val bars = ArrayList<B>()
    lateinit var forming: B
    private val rnd = Random(seed(sym.s + "|" + tf))
    private val sigma = sym.vol * sqrt(Tf.SEC.getValue(tf) / 86400.0)
    private val volBase = if (sym.hasVolume) 2e6 * (Tf.SEC.getValue(tf) / 86400.0).pow(0.8) else null

    init {
        val cur = Tf.align(tf, nowMs / 1000)
        var t = cur
        repeat(Tf.history(tf)) { t = Tf.prev(tf, t) }
        var c = 100.0; var r = 0.0; var mu = 0.0
        val raw = ArrayList<B>()
        while (t < cur) {
            // Trend regimes come and go, so the EMAs show up, down and flat stretches.
            if (rnd.nextInt(60) == 0) mu = (rnd.nextInt(3) - 1) * 0.08 * sigma
            r = 0.2 * r + mu + sigma * rnd.nextGaussian()
            raw += bar(t, c, c * exp(r), round = false); c = raw.last().c; t = Tf.next(tf, t)
        }
        val p = quote.at(nowMs); val k = p / c  // the walk ends at the symbol's quote
        raw.forEach { bars += B(it.t, sym.rd(it.o * k), sym.rd(it.h * k), sym.rd(it.l * k), sym.rd(it.c * k), it.v) }
        forming = B(cur, bars.last().c, bars.last().c, bars.last().c, bars.last().c, null)
        advance(nowMs)
    }

    private fun bar(t: Long, o: Double, c: Double, round: Boolean = true): B {
        val w = sigma * 0.5
        val b = B(t, o, max(o, c) * (1 + abs(rnd.nextGaussian()) * w), min(o, c) * (1 - abs(rnd.nextGaussian()) * w), c,
            volBase?.let { Math.round(it * (0.6 + 0.8 * rnd.nextDouble())).toDouble() })
        if (round) { b.o = sym.rd(b.o); b.h = sym.rd(b.h); b.l = sym.rd(b.l); b.c = sym.rd(b.c) }
        return b
    }

    /** Closes the bars whose end has passed (bridging any gap to the quote) and moves the forming bar. */
    fun advance(nowMs: Long) {
        val p = quote.at(nowMs); val cur = Tf.align(tf, nowMs / 1000)
        if (forming.t != cur) {
            bars += forming
            val ts = generateSequence(Tf.next(tf, forming.t)) { Tf.next(tf, it) }.takeWhile { it < cur }.toList()
            var c = forming.c
            val e = DoubleArray(ts.size) { sigma * rnd.nextGaussian() }
            val fix = if (ts.isEmpty()) 0.0 else (e.sum() - ln(p / c)) / ts.size
            ts.forEachIndexed { i, t -> val o = c; c = o * exp(e[i] - fix); bars += bar(t, o, c); c = bars.last().c }
            forming = B(cur, c, c, c, c, null)
        }
        forming.c = sym.rd(p); forming.h = max(forming.h, forming.c); forming.l = min(forming.l, forming.c)
        val done = ((nowMs / 1000 - cur).toDouble() / (Tf.next(tf, cur) - cur)).coerceIn(0.0, 1.0)
        forming.v = volBase?.let { Math.round(it * (0.05 + 0.95 * done)).toDouble() }
    }
}

internal class Market {
    private val quotes = HashMap<String, Quote>()
    private val series = HashMap<String, Series>()
    fun series(t: String, tf: String, nowMs: Long = System.currentTimeMillis()): Series {
        val q = quotes.getOrPut(t) { Quote(symOf(t), nowMs) }
        return series.getOrPut("$t|$tf") { Series(symOf(t), tf, q, nowMs) }.also { it.advance(nowMs) }
    }
}

internal fun ema(xs: List<Double>, n: Int): DoubleArray {
    val k = 2.0 / (n + 1); val out = DoubleArray(xs.size)
    for (i in xs.indices) out[i] = if (i == 0) xs[0] else xs[i] * k + out[i - 1] * (1 - k)
    return out
}

/** The plain read of one series' closed bars: EMAs, ATR, levels, zones, direction and confidence. */
internal class Read(val ser: Series) {
    val sym = ser.sym
    val bars: List<B> = ser.bars.toList()
    val n = bars.size
    val last = bars.last()
    val e20 = ema(bars.map { it.c }, 20)
    val e50 = ema(bars.map { it.c }, 50)
    val atrs = DoubleArray(n).also { a ->
        for (i in 0 until n) {
            val b = bars[i]; val pc = if (i > 0) bars[i - 1].c else b.o
            val tr = maxOf(b.h - b.l, abs(b.h - pc), abs(b.l - pc))
            a[i] = if (i == 0) tr else (a[i - 1] * 13 + tr) / 14
        }
    }
    val atr = max(atrs.last(), last.c * 1e-4)
    val spread = (e20.last() - e50.last()) / atr
    val dir = lean(spread, 0.2)
    val mom = (last.c - bars[n - 11].c) / atr
    val momDir = lean(mom, 1.0)
    private val r20 = bars.takeLast(20); private val r60 = bars.takeLast(60)
    val s1 = r20.minOf { it.l }; val r1 = r20.maxOf { it.h }
    val s2 = r60.minOf { it.l }; val r2 = r60.maxOf { it.h }
    val pos = if (r2 > s2) (last.c - s2) / (r2 - s2) else 0.5
    val levelDir = lean(pos - 0.5, 0.1)
    val agree = listOf(momDir, levelDir).count { it == dir && dir != "NEUTRAL" }
    val conf = (30 + 15 * min(abs(spread), 3.0) + 8 * agree).roundToInt().coerceIn(5, 95)
    val demand: B = r60.minBy { it.l }
    val supply: B = r60.maxBy { it.h }
    fun state(i: Int) = if (e20[i] >= e50[i]) 1 else -1

    /** Share of past bars in the same EMA state where each R multiple was reached before a 1.5 ATR stop. */
    fun hitProbs(mults: List<Double>): List<Double?> {
        if (dir == "NEUTRAL") return mults.map { null }
        val sg = if (dir == "LONG") 1 else -1
        val hits = IntArray(mults.size); var cases = 0
        for (i in 60 until n - 20) {
            if (state(i) != state(n - 1)) continue
            cases++
            val d = 1.5 * atrs[i]; val c = bars[i].c
            mults.forEachIndexed { k, m ->
                for (j in i + 1..i + 20) {
                    val b = bars[j]
                    if ((if (sg > 0) b.l <= c - d else b.h >= c + d)) break
                    if ((if (sg > 0) b.h >= c + m * d else b.l <= c - m * d)) { hits[k]++; break }
                }
            }
        }
        return hits.map { if (cases == 0) null else Math.round(it * 1000.0 / cases) / 1000.0 }
    }
}

private fun lean(v: Double, band: Double) = if (v > band) "LONG" else if (v < -band) "SHORT" else "NEUTRAL"

/** Normal CDF (Abramowitz-Stegun erf). */
private fun phi(z: Double): Double {
    val x = abs(z) / sqrt(2.0); val t = 1 / (1 + 0.3275911 * x)
    val erf = 1 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t - 0.284496736) * t + 0.254829592) * t * exp(-x * x)
    return if (z >= 0) (1 + erf) / 2 else (1 - erf) / 2
}

internal fun r3(v: Double) = Math.round(v * 1000) / 1000.0

/** Walk-forward check of "same EMA state as now" calls on daily bars, for one horizon. */
internal class HorizonStats(private val d: Read, val h: Int) {
    private val split = (d.n * 0.7).toInt()
    private fun pUp(to: Int, st: Int): Double? {
        val idx = (60 until to - h).filter { d.state(it) == st }
        return if (idx.isEmpty()) null else idx.count { d.bars[it + h].c > d.bars[it].c }.toDouble() / idx.size
    }
    val pNow = pUp(d.n, d.state(d.n - 1))
    var trades = 0; var hits = 0; var tests = 0; var ups = 0; var brier = 0.0; var brierClim = 0.0
    val from = day(d.bars[split].t); val to = day(d.bars[d.n - 1].t)
    init {
        val train = mapOf(1 to pUp(split, 1), -1 to pUp(split, -1))
        val clim = (60 until split - h).count { d.bars[it + h].c > d.bars[it].c }.toDouble() / max(1, split - h - 60)
        for (i in split until d.n - h) {
            val p = train[d.state(i)] ?: continue
            val up = d.bars[i + h].c > d.bars[i].c
            tests++; if (up) ups++
            val o = if (up) 1.0 else 0.0
            brier += (p - o) * (p - o); brierClim += (clim - o) * (clim - o)
            val call = call(p)
            if (call != "NO_CALL") { trades++; if ((call == "UP") == up) hits++ }
        }
    }
    val base get() = if (tests == 0) 0.5 else ups.toDouble() / tests
    fun call(p: Double?) = if (p == null) "NO_CALL" else if (p >= 0.55) "UP" else if (p <= 0.45) "DOWN" else "NO_CALL"
    companion object {
        fun pValue(hits: Int, trades: Int, base: Double): Double {
            if (trades == 0 || base <= 0.0 || base >= 1.0) return 1.0
            return r3(1 - phi((hits - trades * base) / sqrt(trades * base * (1 - base))))
        }
        fun verdict(hits: Int, trades: Int, base: Double): Map<String, Any?> {
            val hr = if (trades == 0) null else hits.toDouble() / trades
            val p = pValue(hits, trades, base); val edge = hr != null && hr > base && p < 0.05
            return mapOf("trades" to trades, "hit_rate" to hr?.let(::r3), "p_value" to p, "edge" to edge,
                "edge_label" to if (edge) "EDGE" else "No statistical edge")
        }
    }
    fun json() = mapOf("p_up" to pNow?.let(::r3), "call" to call(pNow), "backtest" to mapOf(
        "status" to "READY", "test_period" to listOf(from, to), "baseline_always_up" to r3(base),
        "brier" to if (tests == 0) null else r3(brier / tests)) + verdict(hits, trades, base))
}

internal val HORIZONS = listOf(5, 10, 20)

/** The 20-year-style history check, made from the symbol's daily bars. */
internal fun hist(d: Read, tp: Map<String, Any?>, probs: List<Double?>): Map<String, Any?> {
    val now = d.state(d.n - 1)
    val ends = (60 until d.n - 20).filter { d.state(it) == now }.map { d.bars[it + 20].c / d.bars[it].c }.sorted()
    fun q(f: Double) = if (ends.isEmpty()) null else d.sym.rd(d.last.c * ends[((ends.size - 1) * f).toInt()])
    @Suppress("UNCHECKED_CAST") val targets = (tp["targets"] as? List<Map<String, Any?>>).orEmpty()
    return mapOf(
        "status" to "READY", "rows" to d.n, "first" to day(d.bars[0].t), "last" to day(d.last.t),
        "n_analogs" to ends.size, "horizons" to HORIZONS.associate { it.toString() to HorizonStats(d, it).json() },
        "cone_end" to mapOf("10" to q(0.1), "50" to q(0.5), "90" to q(0.9)),
        "context_note" to "Analogs: days when EMA20 was ${if (now > 0) "above" else "below"} EMA50, as now",
        "plan_probability" to if (targets.isEmpty()) mapOf("status" to "NO_PLAN", "reason" to "NO_DIRECTION") else mapOf(
            "status" to "OK", "targets" to targets.mapIndexed { i, t ->
                mapOf("tag" to t["tag"], "target" to t["tag"], "price" to t["price"], "p_hit_before_stop" to probs[i]) }),
    )
}

/** Entry zone half an ATR deep at the last close, stop 1.5 ATR past its middle, targets at 1.5/2.5/4 R. */
internal val MULTS = listOf(1.5, 2.5, 4.0)

internal fun tradePlan(a: Read, probs: List<Double?>): Map<String, Any?> {
    val inputs = mapOf("horizon_bars" to 20, "atr" to a.sym.rd(a.atr), "stop_atr" to 1.5, "rr_floor" to 1.5)
    if (a.dir == "NEUTRAL") return mapOf("status" to "NO_PLAN", "action" to "WAIT", "direction" to "NEUTRAL",
        "reasons" to listOf("NO_DIRECTION"), "rr_floor" to 1.5, "inputs" to inputs)
    val sg = if (a.dir == "LONG") 1 else -1
    val c = a.last.c; val e2 = c - sg * 0.5 * a.atr; val mid = (c + e2) / 2
    val stop = mid - sg * 1.5 * a.atr; val risk = abs(mid - stop)
    val targets = listOf("ST", "MT", "LT").zip(MULTS).mapIndexed { i, (tag, m) ->
        val p = a.sym.rd(mid + sg * m * risk)
        mapOf("tag" to tag, "price" to p, "pct" to r3((p / c - 1) * 100), "rr" to m,
            "hit_prob_heuristic" to probs.getOrNull(i)?.let { Math.round(it * 1000) / 10.0 },
            "hit_prob_reason" to if (probs.getOrNull(i) == null) "INSUFFICIENT_HISTORY" else null)
    }
    return mapOf("status" to "READY", "action" to a.dir, "direction" to a.dir, "reasons" to emptyList<String>(),
        "entry_zone" to listOf(a.sym.rd(min(c, e2)), a.sym.rd(max(c, e2))),
        "entry_condition" to "A ${a.ser.tf} bar closes inside the entry zone",
        "stop" to a.sym.rd(stop), "stop_pct" to r3(abs(stop - c) / c * 100),
        "invalidation" to "A ${a.ser.tf} close ${if (sg > 0) "below" else "above"} ${a.sym.rd(stop)}",
        "targets" to targets, "rr_primary" to 1.5, "rr_floor" to 1.5, "inputs" to inputs)
}

/** Company data for stocks, made up from the symbol's seed and the clock; UNSUPPORTED for every other kind. */
internal fun fundamentals(sym: Sym, price: Double, today: LocalDate): Map<String, Any?> {
    if (sym.t != "stock") return mapOf("status" to "UNSUPPORTED", "kind" to sym.t,
        "reason" to if (sym.t == "etf" || sym.t == "index") "INDEX_OR_ETF" else "NON_EQUITY")
    val r = Random(seed(sym.s + "|fund"))
    // Reports on the 25th of Jan/Apr/Jul/Oct: the next one and the 12 before it, newest first.
    var next = today.withDayOfMonth(25).withMonth(((today.monthValue - 1) / 3) * 3 + 1)
    if (!next.isAfter(today)) next = next.plusMonths(3)
    val dates = (0..12).map { next.minusMonths(3L * it) }
    val eps0 = 0.5 + r.nextDouble() * 2; val g = -0.02 + r.nextDouble() * 0.08; val sales0 = 5 + r.nextDouble() * 60
    val eps = dates.indices.map { i -> Math.round(eps0 * (1 + g).pow(12 - i) * (1 + 0.05 * r.nextGaussian()) * 100) / 100.0 }
    val sales = dates.indices.map { i -> Math.round(sales0 * (1 + g / 2).pow(12 - i) * (1 + 0.03 * r.nextGaussian()) * 10) / 10.0 }
    val est = eps.map { Math.round(it * (0.97 + 0.06 * r.nextDouble()) * 100) / 100.0 }
    val margin = 30 + r.nextDouble() * 40
    fun yoy(xs: List<Double>, i: Int) = if (i + 4 < xs.size) r3((xs[i] / xs[i + 4] - 1) * 100) else null
    val quarters = (0..8).map { i ->
        val fiscal = dates[i].withDayOfMonth(1).minusDays(1)
        mapOf("label" to "Q${(fiscal.monthValue + 2) / 3} ${fiscal.year}", "fiscal_date" to fiscal.toString(),
            "report_date" to dates[i].toString(), "is_future" to (i == 0), "eps" to if (i == 0) est[0] else eps[i],
            "eps_yoy_pct" to if (i == 0) null else yoy(eps, i), "eps_surprise_pct" to if (i == 0) null else r3((eps[i] / est[i] - 1) * 100),
            "sales" to sales[i], "sales_yoy_pct" to yoy(sales, i), "gross_margin" to Math.round(margin + r.nextGaussian()).toDouble())
    }
    val q1 = quarters[1]
    val score = 1 + r.nextDouble() * 4; val pt = price * (1.05 + 0.12 * r.nextGaussian())
    return mapOf("status" to "READY", "kind" to "stock",
        "rating" to mapOf("rating" to if (score >= 3.5) "Buy" else if (score >= 2.5) "Hold" else "Sell", "overall_score" to r3(score)),
        "price_target" to mapOf("high" to sym.rd(pt * 1.25), "low" to sym.rd(pt * 0.8), "consensus" to sym.rd(pt),
            "median" to sym.rd(pt * 0.99), "consensus_vs_price_pct" to r3((pt / price - 1) * 100)),
        "next_earnings" to mapOf("date" to dates[0].toString(), "eps_estimated" to est[0]),
        "last_earnings" to mapOf("date" to dates[1].toString(), "eps_actual" to eps[1], "eps_estimated" to est[1],
            "surprise_pct" to q1["eps_surprise_pct"]),
        "earnings_table" to mapOf("status" to "READY", "reported" to 8, "sales_unit" to "B", "source_note" to "Stand-in figures",
            "summary" to mapOf("label" to q1["label"], "eps_yoy_pct" to q1["eps_yoy_pct"], "eps_surprise_pct" to q1["eps_surprise_pct"],
                "eps_beat" to (eps[1] >= est[1]), "sales_yoy_pct" to q1["sales_yoy_pct"], "next_report" to dates[0].toString()),
            "badges" to mapOf("growing" to (1..4).count { (yoy(eps, it) ?: 0.0) > 0 }, "growing_of" to 4,
                "beats" to (1..4).count { eps[it] >= est[it] }, "beats_of" to 4,
                "accelerating" to ((yoy(eps, 1) ?: 0.0) > (yoy(eps, 2) ?: 0.0))),
            "quarters" to quarters),
        "grades_90d" to mapOf("upgrades" to r.nextInt(5), "downgrades" to r.nextInt(4)),
        "insider_90d" to mapOf("buys" to r.nextInt(4), "sells" to r.nextInt(8), "net_value" to Math.round(r.nextGaussian() * 5e6).toDouble()),
        "ratios" to mapOf("pe" to r3(price / eps.subList(1, 5).sum()), "ps" to r3(2 + r.nextDouble() * 10),
            "ev_ebitda" to r3(8 + r.nextDouble() * 20), "net_margin" to r3(0.05 + r.nextDouble() * 0.3),
            "roe" to r3(0.05 + r.nextDouble() * 0.4), "debt_to_equity" to r3(r.nextDouble() * 2)),
    )
}

/** Headlines written from the latest daily moves, each with a link and a tone from the size of the move. */
internal fun news(d: Read): Pair<Map<String, Any?>, List<List<Any>>> {
    val days = d.bars.takeLast(31).zipWithNext()
    fun score(a: B, b: B) = r3(((b.c / a.c - 1) / (2 * d.sym.vol)).coerceIn(-1.0, 1.0))
    fun mean(xs: List<Pair<B, B>>) = mapOf("score" to r3(xs.map { score(it.first, it.second) }.average()), "n" to xs.size)
    val items = days.takeLast(10).reversed().map { (a, b) ->
        val pct = (b.c / a.c - 1) * 100; val s = score(a, b)
        mapOf("id" to "${d.sym.s}-${day(b.t)}", "publisher" to "Stand-in Wire",
            "published_et" to "${day(b.t)} 16:05",
            "title" to "${d.sym.n} ${if (pct >= 0) "gains" else "slips"} ${"%.1f".format(abs(pct))}% to ${d.sym.rd(b.c)}",
            "url" to "https://example.com/daltelix-stand-in/news/${d.sym.s}/${day(b.t)}",
            "sentiment" to mapOf("score" to s, "label" to if (s > 0.15) "positive" else if (s < -0.15) "negative" else "neutral"))
    }
    val d7 = mean(days.takeLast(7)); val s7 = d7["score"] as Double
    val last = days.last()
    return mapOf("status" to "FRESH", "symbol" to d.sym.s, "proxy" to false, "items" to items,
        "aggregate" to mapOf("1d" to mean(days.takeLast(1)), "7d" to d7, "30d" to mean(days),
            "volume" to mapOf("last_1d" to 1, "avg_per_day_90d" to 1.0, "spike" to (abs(last.second.c / last.first.c - 1) > 3 * d.sym.vol)),
            "label" to if (s7 > 0.15) "positive" else if (s7 < -0.15) "negative" else "neutral"),
    ) to days.map { (a, b) -> listOf(b.t, score(a, b)) }
}
