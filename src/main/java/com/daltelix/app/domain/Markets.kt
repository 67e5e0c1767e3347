/*
 * Classifies ticker strings into a market kind by their shape and uses that kind to decide the
 * trading session and whether a session switch is shown. A null result from marketOf means a plain
 * equity, and it drives both sessionSwitchVisible and effectiveSession, together with the index
 * set. rank splits symbol rows for a query into exact, prefix and name-match groups and orders
 * them by a fixed popularity list. The remaining members are lookup tables for timeframes, titles,
 * venue notes and default bar counts.
 */
package com.daltelix.app.domain

import com.daltelix.app.data.SymbolRow
import java.util.Locale

/**
 * Ticker and market heuristics: market inference from ticker shape, timeframe
 * titles, client-side symbol ranking, session selection and default bar counts.
 */
object Markets {

    val TFS = listOf("1m", "5m", "15m", "1h", "4h", "1D", "1W", "1M")

    // Full names for some timeframes.
    val TF_TITLE: Map<String, String> = mapOf(
        "1m" to "1 minute", "1M" to "1 month",
        "1W" to "1 week", "1D" to "1 day",
    )

    const val DEFAULT_TICKER = "SPY"
    const val DEFAULT_TF = "1D"

    /**
     * Checked against the normalized form, so "  spy " passes as "SPY"; it allows 1 to 12
     * characters drawn from uppercase letters, digits and . ^ / = -.
     */
    val TICKER_RE = Regex("^[A-Z0-9.^/=-]{1,12}$")
    fun normalize(t: String) = t.trim().uppercase()
    fun validTicker(t: String) = TICKER_RE.matches(normalize(t))

    // --- market-shape inference ---
    private val FX_PAIRS = listOf(
        "EURUSD", "GBPUSD", "USDJPY", "AUDUSD", "USDCAD", "USDCHF", "NZDUSD", "XAUUSD",
    )
    private val FUT_ROOTS = listOf(
        "ES", "NQ", "YM", "RTY", "CL", "GC", "SI", "NG", "HG", "ZB",
    )
    private val FUT_BARE = listOf("NQ", "YM", "RTY", "GC", "ZB")
    private val CRYPTO_BASES = listOf(
        "BTC", "ETH", "SOL", "XRP", "DOGE", "ADA", "AVAX", "LINK", "LTC", "DOT",
        "BCH", "SHIB", "UNI", "AAVE", "ATOM", "XLM", "ETC", "FIL", "NEAR", "SUI",
    )

    // Returns "forex", "futures" or "crypto", or null when the ticker looks like a plain equity.
    fun marketOf(t: String?): String? {
        val s = (t ?: "").trim().uppercase()
        val compact = s.replace(Regex("[/-]"), "")
        // The compact form must be a listed pair, and the input must be exactly that pair or split
        // after the third character; "EUR/USD" is forex, while "EU/RUSD" compacts to EURUSD but
        // fails the split check.
        if (compact in FX_PAIRS && compact.length == 6 &&
            (s == compact || s == compact.take(3) + "/" + compact.drop(3) ||
                s == compact.take(3) + "-" + compact.drop(3))
        ) return "forex"
        // Extracts a futures root, e.g. "/ES" gives ES, "CL=F" gives CL and "GCUSD" gives GC. A
        // bare root counts only if it is in FUT_BARE, so plain "ES" falls through to null.
        val root = when {
            s.startsWith("/") -> s.drop(1)
            s.endsWith("=F") -> s.dropLast(2)
            s.endsWith("USD") && s.dropLast(3) in FUT_ROOTS -> s.dropLast(3)
            s in FUT_BARE -> s
            else -> null
        }
        if (root != null && root in FUT_ROOTS) return "futures"
        // Matches a separated pair such as "BTC-USD"; listed forex pairs already returned above.
        if (Regex("^[A-Z0-9]{2,10}[-/](USD|USDC|USDT|EUR|GBP)$").matches(s)) return "crypto"
        for (q in listOf("USDT", "USDC", "USD")) {
            // Handles unseparated pairs with a known base, e.g. "ETHUSDC" strips USDC to leave
            // ETH.
            if (s.endsWith(q) && s.dropLast(q.length) in CRYPTO_BASES) return "crypto"
        }
        return null
    }

    /**
     * Unmatched types fall back to the row's x value, then to "Stock" when that is null.
     */
    fun kindLabel(r: SymbolRow): String = when ((r.t ?: "").lowercase()) {
        "crypto" -> "Crypto"; "forex" -> "Forex"; "futures" -> "Futures"
        "etf" -> "ETF"; "index" -> "Index"; else -> r.x ?: "Stock"
    }

    // Venue note per market.
    val MARKET_NOTE = mapOf(
        "crypto" to "Crypto: 24/7",
        "forex" to "Forex: 24/5, no volume",
        "futures" to "Futures: 24/5, delayed source",
    )

    // Major cash index symbols.
    private val INDEX_SET = setOf(
        "SPX", "NDX", "RUT", "DJI", "VIX", "^GSPC", "^SPX", "^NDX", "^RUT", "^DJI", "^VIX", "^DJX", "DJIA",
    )
    fun isIndex(t: String) = normalize(t) in INDEX_SET

    fun sessionSwitchVisible(t: String) = marketOf(t) == null
    /**
     * Indices and every non-equity market are forced to "regular"; equities get "extended" only
     * for that exact string.
     */
    fun effectiveSession(t: String, session: String): String =
        if (isIndex(t) || marketOf(t) != null) "regular"
        else if (session == "extended") "extended" else "regular"

    // --- ranking ---
    private val POPULAR = listOf(
        "SPX", "NDX", "SPY", "QQQ", "AAPL", "NVDA", "TSLA", "RUT", "DJI", "VIX",
        "MSFT", "AMZN", "META", "GOOGL", "IWM", "DIA",
    )
    /**
     * Unlisted symbols get 999 so they sort after every popular one.
     */
    private fun rankPop(s: String): Int = POPULAR.indexOf(s).let { if (it < 0) 999 else it }

    const val SUGGEST_MAX = 12

    // Exact symbol matches first, then symbol prefixes, then name matches, the latter two by popularity.
    fun rank(list: List<SymbolRow>, q: String, max: Int = SUGGEST_MAX): List<SymbolRow> {
        val qq = q.trim().uppercase()
        // A blank query yields nothing rather than every row.
        if (qq.isEmpty()) return emptyList()
        val exact = mutableListOf<SymbolRow>(); val pre = mutableListOf<SymbolRow>(); val name = mutableListOf<SymbolRow>()
        for (row in list) {
            val sym = row.s
            // The first true branch wins, so each row lands in at most one bucket.
            when {
                sym == qq -> exact.add(row)
                sym.startsWith(qq) -> pre.add(row)
                (row.n ?: "").uppercase().contains(qq) -> name.add(row)
            }
        }
        // For query "A", AAPL (popularity 4) precedes AMZN (11), and unlisted symbols follow,
        // shorter first and then alphabetical.
        pre.sortWith(compareBy({ rankPop(it.s) }, { it.s.length }, { it.s }))
        name.sortWith(compareBy({ rankPop(it.s) }, { (it.n ?: "").uppercase().indexOf(qq) },
            { it.s.length }, { it.s }))
        // Exact matches keep input order, and truncation happens after concatenation, so name
        // matches are dropped first.
        return (exact + pre + name).take(max)
    }

    val DEFAULT_BARS = mapOf(
        "1m" to 120, "5m" to 120, "15m" to 120, "1h" to 100, "4h" to 90, "1D" to 90, "1W" to 78, "1M" to 60,
    )
    /**
     * Unknown timeframes get 90 bars.
     */
    fun defaultBars(tf: String) = DEFAULT_BARS[tf] ?: 90
}
