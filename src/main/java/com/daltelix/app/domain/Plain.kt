/*
 * Turns a Snapshot, with its TradePlan, fundamentals and news, into short plain-language strings.
 * Small helpers map confidence, direction, news tone, target tags and asset kinds to words, and
 * summaryLines and the sub* functions join them into sentences. ready() decides whether a plan
 * gets "GO" wording: its status must be READY and its action must be present and not WAIT, or the
 * text falls back to WAIT. Nothing is stored between calls, and Fmt and Glossary supply the number
 * and code wording.
 */
package com.daltelix.app.domain

import com.daltelix.app.data.Fundamentals
import com.daltelix.app.data.Snapshot
import com.daltelix.app.data.TradePlan
import kotlin.math.abs

/** Plain-language text, free of jargon. */
object Plain {
    /**
     * Below 40 is low, 40 to 65 is medium, and 66 or more is high, so 65 gives "medium" and 66
     * gives "high".
     */
    fun confWord(c: Int?) =
        if (c == null) "unknown" else if (c < 40) "low" else if (c < 66) "medium" else "high"

    fun dirWord(d: String?) = when (d) {
        "LONG" -> "UP (long)"
        "SHORT" -> "DOWN (short)"
        else -> "nowhere clear (neutral)"
    }

    /**
     * An unknown or null tag falls back to the 1-based position, so index 3 gives "Target 4".
     */
    fun targetName(tag: String?, i: Int) = when (tag) {
        "ST" -> "Target 1 (first)"
        "MT" -> "Target 2"
        "LT" -> "Target 3 (far)"
        else -> "Target ${i + 1}"
    }

    /**
     * After the status check passes, p is known to be non-null, so p.action can be read without a
     * safe call.
     */
    fun ready(p: TradePlan?): Boolean =
        p?.status == "READY" && p.action != null && p.action != "WAIT"

    /**
     * Unlike ready(), a READY plan whose action is null or not LONG or SHORT falls through to the
     * "do nothing yet" branch.
     */
    fun actionWord(p: TradePlan?) = when {
        p == null || p.status != "READY" -> "WAIT - no plan"
        p.action == "LONG" -> "GO LONG (buy) - the plan is ready"
        p.action == "SHORT" -> "GO SHORT (sell) - the plan is ready"
        else -> "WAIT - do nothing yet"
    }

    fun plainEntry(p: TradePlan, s: Snapshot): String {
        // Any direction other than LONG, including null, takes the short wording "below".
        val side = if (p.direction == "LONG") "above" else "below"
        return "Only counts if a ${s.timeframe} bar closes inside " +
                "${Fmt.num(p.entryLo)}-${Fmt.num(p.entryHi)} while price stays $side ${Fmt.num(p.stop)}."
    }

    /**
     * A missing or non-READY plan returns before ready() is checked, so only a READY plan whose
     * action is WAIT or null shows "WAIT" with levels.
     */
    fun subPlan(p: TradePlan?): String {
        if (p == null || p.status != "READY") return "no plan"
        // A null action reads as WAIT, as in actionWord().
        val act = if (ready(p)) "GO ${p.action}" else "WAIT"
        return "$act · in ${Fmt.num(p.entryLo)}-${Fmt.num(p.entryHi)} · stop ${Fmt.num(p.stop)}"
    }

    /**
     * A non-equity class is returned as it is. For us_equity or a null class, UNSUPPORTED
     * fundamentals mark a non-company, defaulting to "index / ETF". Null means earnings apply.
     */
    fun nonCompanyKind(s: Snapshot, f: Fundamentals?): String? {
        val cls = s.assetClass
        if (cls != null && cls != "us_equity") return cls
        if (f?.status == "UNSUPPORTED") return f.kind ?: "index / ETF"
        return null
    }

    /**
     * Kinds other than etf and index pass through unchanged.
     */
    fun kindPhrase(kind: String) = when (kind) {
        "etf" -> "an ETF"
        "index" -> "an index"
        else -> kind
    }

    /** Up to five plain-English summary lines for a snapshot. */
    fun summaryLines(s: Snapshot): List<String> {
        val p = s.tradePlan
        val f = s.intel?.fundamentals
        val et = f?.earningsTable
        val sum = et?.summary
        val lines = mutableListOf<String>()

        val conf = s.confidence
        val confTxt = if (conf == null) "n/a" else "$conf of 100 = ${confWord(conf)}"
        lines += "The tool leans ${dirWord(s.direction)} on ${s.displayTicker} ${s.timeframe}, confidence $confTxt."

        val reasons = p?.reasons ?: emptyList()
        // A missing or non-READY plan uses its status code, or PLAN_UNAVAILABLE when there is no
        // plan. A READY but not actionable plan lists its reasons. Otherwise the line says GO.
        lines += if (p?.status != "READY") {
            val code = p?.status ?: "PLAN_UNAVAILABLE"
            "Suggested action: WAIT - ${Glossary.plainCode(code)}" +
                (if (reasons.isNotEmpty()) " (" + reasons.joinToString("; ") { Glossary.plainReason(it) } + ")" else "") + "."
        } else if (!ready(p)) {
            val why = reasons.joinToString("; ") { Glossary.plainReason(it) }
            "Suggested action: WAIT - ${why.ifEmpty { "the set-up is not ready" }}."
        } else {
            "Suggested action: GO ${p.action} (${if (p.action == "LONG") "buy" else "sell"}) - the plan is ready."
        }

        // This line needs a READY plan with an entry low. The first target, if any, adds its price
        // and reward-to-risk.
        if (p != null && p.status == "READY" && p.entryLo != null) {
            val t0 = p.targets.firstOrNull()
            val tPart = t0?.let { ", first target ${Fmt.num(it.price)} (reward ${Fmt.num(it.rr)}× the risk)" } ?: ""
            lines += "Key levels: get in between ${Fmt.num(p.entryLo)} and ${Fmt.num(p.entryHi)}, give up (stop) at ${Fmt.num(p.stop)}$tPart."
        }

        // Only the first matching case applies: non-company note, earnings summary, table status
        // code, then the loading notice. If none match, no earnings line is added.
        val nonCo = nonCompanyKind(s, f)
        if (nonCo != null) {
            lines += "No company earnings for ${kindPhrase(nonCo)}."
        } else if (et?.status == "READY" && sum != null) {
            val tso = Fmt.signedPct(sum.epsYoyPct)
            val beat = sum.epsBeat
            val beatPart = when {
                beat == null -> "no estimate to compare"
                // A missing surprise percent prints as 0.0 through the fallback.
                beat -> "beat the estimate by " + Fmt.num(abs(sum.epsSurprisePct ?: 0.0), 1) + "%"
                else -> "missed the estimate by " + Fmt.num(abs(sum.epsSurprisePct ?: 0.0), 1) + "%"
            }
            val sales = sum.salesYoyPct?.let { " · sales ${Fmt.signedPct(it)}" } ?: ""
            lines += "Earnings (${sum.label}): profit per share $tso vs a year ago, $beatPart$sales." +
                (sum.nextReport?.let { " Next report $it." } ?: "")
        } else if (f?.status == "READY") {
            val code = et?.status ?: "UNAVAILABLE"
            lines += "Earnings: ${Glossary.plainCode(code)}" +
                (f.nextEarnings?.date?.let { ". Next report $it." } ?: ".")
        } else if (s.intel?.status == "PENDING") {
            lines += "Earnings and news are still loading."
        }

        val news = s.intel?.news
        val d7 = news?.aggregate?.d7
        val ns = d7?.score
        // This needs at least one headline and a 7-day score. Zero and positive scores get a "+"
        // sign.
        if (news != null && news.items.isNotEmpty() && d7 != null && ns != null) {
            lines += "News tone (7 days): ${toneWord(ns)} (${if (ns >= 0) "+" else ""}${Fmt.num(ns)}) over ${d7.n} headline${if (d7.n == 1) "" else "s"}."
        }
        // At most five lines can be added here (lean, action, levels, earnings, news), so take(5)
        // never drops one.
        return lines.take(5)
    }

    /**
     * Scores from -0.15 to 0.15 inclusive are neutral, so 0.15 gives "neutral" and 0.16 gives
     * "positive".
     */
    fun toneWord(score: Double?) = when {
        score == null -> "n/a"
        score > 0.15 -> "positive"
        score < -0.15 -> "negative"
        else -> "neutral"
    }

    fun subEarn(s: Snapshot): String {
        val f = s.intel?.fundamentals
        // A non-company returns early, so kind "etf" gives "none (etf)".
        nonCompanyKind(s, f)?.let { return "none ($it)" }
        val et = f?.earningsTable
        val sum = et?.summary
        return when {
            et?.status == "READY" && sum != null -> {
                val tso = Fmt.signedPct(sum.epsYoyPct)
                val b = sum.epsBeat
                val beat = when (b) {
                    null -> ""
                    true -> ", beat"
                    else -> ", missed"
                }
                "${sum.label}: EPS $tso YoY" + beat +
                    (sum.salesYoyPct?.let { " · sales ${Fmt.signedPct(it)}" } ?: "")
            }
            else -> "n/a"
        }
    }
}
