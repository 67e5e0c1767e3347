/*
 * Turns nullable numbers, percentages, ISO timestamps and Snapshot fields into display strings,
 * with all number formatting pinned to Locale.US. The price helpers take their decimal count from
 * the snapshot's last close through pxDigits, so every price on one chart shares the same
 * precision. The time helpers convert UTC ISO strings to New York time. statusLine joins ticker,
 * timeframe, session and last-bar text into a single line.
 */
package com.daltelix.app.domain

import com.daltelix.app.data.Snapshot
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/** Display formatting helpers. */
object Fmt {
    /**
     * Null, NaN and infinite values all render as a dash; any other value is grouped with commas
     * to d decimals, so num(1234.5) gives "1,234.50".
     */
    fun num(v: Double?, d: Int = 2): String {
        if (v == null || v.isNaN() || v.isInfinite()) return "-"
        return "%,.${d}f".format(Locale.US, v)
    }

    /** 4 decimals when the last close is under 2, else 2. */
    fun pxDigits(s: Snapshot): Int = if (abs(s.price?.lastClose ?: 0.0) < 2.0) 4 else 2

    fun price(v: Double?, s: Snapshot): String = num(v, pxDigits(s))

    /** "+1" / "-0.4" / "n/a". */
    fun signedPct(v: Double?, d: Int = 0): String {
        if (v == null) return "n/a"
        // Zero and negative values get no added sign; a negative keeps the minus that num writes,
        // so -0.4 with d=1 gives "-0.4%".
        return (if (v > 0) "+" else "") + num(v, d) + "%"
    }

    /**
     * Expects a fraction rather than a percentage, so 0.123 becomes "12.3%".
     */
    fun pct01(v: Double?, d: Int = 1): String =
        if (v == null) "-" else num(v * 100, d) + "%"

    /**
     * Values of 1000 or more in magnitude drop their decimals, so 4321.7 gives "4322" whatever
     * digits is.
     */
    fun axisPrice(v: Double, digits: Int): String =
        if (abs(v) >= 1000) "%.0f".format(Locale.US, v) else "%.${digits}f".format(Locale.US, v)

    private val ET = ZoneId.of("America/New_York")
    private val ET_SHORT = DateTimeFormatter.ofPattern("MMM d, HH:mm", Locale.US)

    fun etShort(iso: String): String = runCatching {
        // A "+00:00" offset is rewritten to "Z" before parsing, and input that still fails to
        // parse comes back unchanged.
        Instant.parse(iso.replace("+00:00", "Z"))
            .atZone(ET).format(ET_SHORT) + " ET"
    }.getOrDefault(iso)

    /** Last closed bar: daily charts prefer the bar's close time (else its date), intraday the bar time in ET. */
    fun lastBarShort(s: Snapshot): String {
        val lb = s.lastClosedBarUtc ?: return "Last bar -"
        // Bars of one day or longer count as daily; the fallback lb.take(10) keeps only the
        // leading date part of the ISO string.
        return if (s.barSeconds >= 86400) {
            val close = s.lastClosedBarCloseUtc?.let { etShort(it) } ?: lb.take(10)
            "Last bar $close"
        } else {
            "Last bar ${etShort(lb)}"
        }
    }

    /** One-line context read like a status bar. */
    fun statusLine(s: Snapshot): String =
        "${s.displayTicker} · ${s.timeframe} · ${
            s.session.replaceFirstChar { it.uppercase() }
        } · ${lastBarShort(s)}"

    /**
     * A null asset class is treated as US equity, and for equities the feed value picks the
     * single-venue or consolidated wording.
     */
    fun dataLabel(s: Snapshot): String =
        when (s.assetClass ?: "us_equity") {
            "futures" -> "futures (delayed ~10 min)"
            "forex" -> "forex"
            "crypto" -> "crypto"
            "index" -> "index"
            else -> if (s.dataSource?.feed == "iex") "US equities (single venue)" else "US equities (consolidated)"
        }

    /** Short market badge text, or null when there is none. */
    fun marketBadge(s: Snapshot): String? = when (s.assetClass) {
        "futures" -> "Futures · delayed ~10 min"
        "forex" -> "Forex 24/5 · no volume"
        "crypto" -> "Crypto 24/7"
        "index" -> "Index · regular hours"
        else -> if (s.dataSource?.delayed == true) "Delayed" else null
    }
}
