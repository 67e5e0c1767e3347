/*
 * Maps the platform's short status and reason codes to plain English through one fixed table.
 * plainCode splits its input into a leading token and a remainder, looks up the token with a
 * fallback for any HTTP_ prefix, and appends the remainder in parentheses. plainReason first
 * handles an RR_BELOW_FLOOR message that carries two numbers, then defers to plainCode. edgeWord
 * tries the whole label as a key first, which lets keys with spaces such as "NO STATISTICAL EDGE"
 * match, then defers to plainCode. lookup is a direct exact-key probe that returns an Entry or
 * null.
 */
package com.daltelix.app.domain

import java.util.Locale

/**
 * Plain-English glossary for the platform's short codes: raw code -> plain English.
 */
object Glossary {
    /**
     * Every lookup uppercases its key before matching, so entries must be stored in uppercase to
     * be found.
     */
    val GLOSSARY: Map<String, String> = mapOf(
        "READY" to "ready", "WAIT" to "wait - do nothing yet", "LONG" to "up (long)",
        "SHORT" to "down (short)", "NEUTRAL" to "no clear lean", "OK" to "ok",
        "UP" to "up", "DOWN" to "down",
        "NO_CALL" to "no call - the model is not confident enough either way",
        "NO_DIRECTION" to "the indicators do not agree on a direction",
        "NO_TARGETS" to "no price target could be built",
        "RR_BELOW_FLOOR" to "the reward is too small for the risk",
        "PLANNER_UNAVAILABLE" to "the trade planner could not run",
        "PLAN_UNAVAILABLE" to "no trade plan for this chart", "NO_PLAN" to "no trade plan",
        "NOT_APPLICABLE" to "does not apply to this chart",
        "UNAVAILABLE" to "not available right now",
        "UNSUPPORTED" to "not available for this kind of symbol",
        "INSUFFICIENT_HISTORY" to "not enough history yet",
        "INSUFFICIENT_BARS" to "not enough bars yet", "PENDING" to "still loading",
        "EMPTY" to "nothing to show", "FAILED" to "failed", "COMPLETED" to "done",
        "STALE" to "out of date", "DISABLED" to "switched off",
        "WARMUP" to "warming up (needs more bars)", "NO_DATA" to "no data",
        "NO_BARS" to "no bars", "NOT_FOUND" to "symbol not found", "OFF" to "off",
        "UNKNOWN_TIMEFRAME" to "unknown timeframe",
        "NO_RECENT_SIGNAL" to "no signal recently",
        "NO_SIGNAL_IN_HISTORY" to "never signalled on this chart",
        "NO_SIGNAL_ON_LAST_BAR" to "no signal on the latest bar",
        "NO_PROFILE" to "no volume profile could be built",
        "STRUCTURE_ONLY" to "shows structure only, no buy / sell call",
        "MTF_PARTIAL" to "some higher timeframes were missing",
        "DEPENDENCY_UNAVAILABLE" to "needs another indicator that is not ready",
        "ENGINE_ERROR" to "the indicator hit an error",
        "INDEX_OR_ETF" to "an index or ETF has no company accounts",
        "NO_VOLUME" to "no traded volume for this market", "SIGNALED" to "signalled",
        "ARMED" to "armed (waiting for a trigger)", "CATCHUP_CAP" to "catch-up limit reached",
        "CLOCK_ALIGNED_BUCKETS" to "bars are cut on the clock",
        "CLOSED_BAR_PRICE" to "price = last closed bar", "DELAYED_SOURCE" to "delayed data",
        "EXTENDED_SESSION" to "includes pre / after-market",
        "FORMING_BAR_EXCLUDED" to "the live bar is not counted",
        "HISTORICAL_DATA" to "market closed - historical data",
        "MARKET_24X5" to "24 / 5 market", "MARKET_24X7" to "24 / 7 market",
        "SENTIMENT_DISPLAY_ONLY" to "news tone is shown, not used in the call",
        "SENTIMENT_UNAVAILABLE" to "no news tone available",
        "SINGLE_VENUE_FEED" to "single-venue price feed",
        "MODULE_UNAVAILABLE" to "an indicator is not available",
        "MODULE_INSUFFICIENT_HISTORY" to "an indicator needs more history",
        "MODULE_UNSUPPORTED" to "an indicator does not apply here",
        "MODULE_STALE" to "an indicator is out of date",
        "DATA_SOURCE_UNAVAILABLE" to "the data source is down",
        "JOB_TIMEOUT" to "took too long", "INTERNAL" to "internal error",
        "HTTP_" to "the data source answered with an error",
        "UNKNOWN_TICKER" to "symbol not recognised",
        "NON_EQUITY" to "company data covers US stocks, ETFs and indices only",
        "OOS" to "out-of-sample = tested on data the model never saw",
        "BRIER" to "Brier score = how far the probabilities were off (0 = perfect, 0.25 = coin flip)",
        "P_VALUE" to "p = chance the result is luck (small is good)",
        "P_UP" to "chance that price is higher after N trading days",
        "ANALOG" to "analog = a past day that looked like today",
        "WALK_FORWARD" to "walk-forward = trained on the past, tested on what came next",
        "CONF" to "confidence 0-100 = how much the indicators agree (a rule of thumb, not a probability)",
        "EPS" to "EPS = profit per share", "YOY" to "vs the same quarter one year ago",
        "SURPRISE" to "vs what analysts expected",
        "GROSS_MARGIN" to
            "gross margin = what is left of each \$1 of sales after the cost of making the product",
        // App-local codes.
        "NOT_IN_STANDALONE" to "not part of this app",
        "NOT_IN_SCOPE" to "outside what this app covers",
        "INDEX_HAS_NO_VOLUME" to "an index has no traded volume",
        "FOREX_HAS_NO_VOLUME" to "forex has no traded volume",
        "NO_SOURCE" to "no data source for this symbol", "PARTIAL" to "partly ready",
        "LIVE_CLOSED_BARS" to "live market, closed bars used",
        "TIGHT_NO_DAILY_SOURCE" to "needs daily bars that are not available",
        "TIGHT_SKIPPED_1M" to "skipped on 1-minute charts",
        // Edge verdict labels.
        "NO STATISTICAL EDGE" to "no proven edge - the results could be luck",
        "EDGE" to "a measurable edge over always-up",
    )

    /**
     * Looks up the first token (uppercased); any rest is appended in parentheses.
     * Unknown codes come back lower-cased with underscores as spaces.
     */
    fun plainCode(raw: String?): String {
        val s = (raw ?: "").trim()
        // Null, empty and whitespace-only input all give "n/a".
        if (s.isEmpty()) return "n/a"
        // The token ends at the first whitespace, "(" or ":", so keys that contain spaces can
        // never match here and are reached only through edgeWord.
        val head = s.split(Regex("[\\s(:]"))[0].uppercase()
        // Leading colons and spaces are stripped from the remainder, so "NOT_FOUND: XYZ" leaves a
        // rest of "XYZ".
        val rest = s.substring(head.length).trim().replace(Regex("^[:\\s]+"), "")
        // A head such as HTTP_503 uses the generic HTTP_ text. An unknown head returns the whole
        // input lowercased with underscores as spaces, so "SOME_CODE x" gives "some code x".
        val base = GLOSSARY[head] ?: (if (head.startsWith("HTTP_")) GLOSSARY["HTTP_"] else null)
            ?: return s.lowercase().replace('_', ' ')
        // A remainder wrapped in one outer pair of parentheses is unwrapped so the brackets are
        // not doubled; "NO_BARS (1m)" gives "no bars (1m)".
        return if (rest.isNotEmpty())
            "$base (${rest.replace(Regex("^\\((.*)\\)$"), "$1")})" else base
    }

    /** Plain reason, keyed on the FIRST token ("RR_BELOW_FLOOR (1.60 < 2.00)"). */
    fun plainReason(r: String?): String {
        // The message must start with RR_BELOW_FLOOR followed by a parenthesised "a < b" pair; an
        // optional letters-only label may come before the first number, and a null reason matches
        // nothing.
        val rrFloor =
            Regex("^RR_BELOW_FLOOR\\s*\\([A-Za-z]*\\s*([\\d.]+)\\s*<\\s*([\\d.]+)\\)").find(r ?: "")
        if (rrFloor != null) {
            val g = rrFloor.groupValues
            // Traced: "RR_BELOW_FLOOR (1.60 < 2.00)" gives "the reward is too small for the risk
            // (1.60 vs needed 2.00)", and the numbers are kept exactly as written.
            return "${GLOSSARY["RR_BELOW_FLOOR"]} (${g[1]} vs needed ${g[2]})"
        }
        // Every other reason goes through plainCode, including an RR_BELOW_FLOOR message without
        // the numeric pair, which becomes the plain text followed by its remainder in parentheses.
        return plainCode(r)
    }

    /** One glossary entry: the code as shown and its plain words. */
    data class Entry(val term: String, val plain: String)

    /** The entry for [code] (matched uppercased), or null when the glossary does not know it. */
    fun lookup(code: String): Entry? = GLOSSARY[code.uppercase()]?.let { Entry(code, it) }

    /** Plain one-liner for an edge verdict label; unknown labels go through plainCode. */
    fun edgeWord(label: String?): String =
        GLOSSARY[(label ?: "").uppercase()] ?: plainCode(label)
}
