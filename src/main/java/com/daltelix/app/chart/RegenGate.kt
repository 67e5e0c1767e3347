package com.daltelix.app.chart

/**
 * Candle-driven regeneration gate. [decide] only allows a regeneration when
 * the newest candle is NEWER than the last one AND there's no active
 * Retry-After backoff AND the gap since the last attempt ≥ REGEN_MIN_MS.
 */
class RegenGate {
    companion object { const val REGEN_MIN_MS = 50_000L }

    var tried = 0L; var prev = 0L; var at = 0L; var until = 0L

    data class Decision(val go: Boolean, val why: String, val waitMs: Long = 0L)

    /** newestT/lastT: candle times (null = unknown). */
    fun decide(newestT: Long?, lastT: Long?, nowMs: Long): Decision {
        if (newestT == null || newestT <= 0L || newestT <= (lastT ?: 0L)) return Decision(false, "current")
        if (newestT <= tried) return Decision(false, "tried")
        if (nowMs < until) return Decision(false, "retry-after", until - nowMs)
        if (at > 0L && nowMs - at < REGEN_MIN_MS) return Decision(false, "min-gap", REGEN_MIN_MS - (nowMs - at))
        /**
         * Remembers the previous tried candle so failed() can roll back; at is stamped even if the
         * attempt later fails, so the min gap still applies to retries.
         */
        prev = tried; tried = newestT; at = nowMs          // open the attempt
        return Decision(true, "go")
    }

    /** Attempt failed with Retry-After (s): retry the SAME newest candle, no exponential. */
    fun failed(retryAfterS: Int?, nowMs: Long) {
        // Rolling back tried lets the same newest candle pass the "tried" check again once the
        // backoff ends.
        tried = prev
        // maxOf keeps a longer existing backoff; null or negative Retry-After adds nothing, e.g.
        // 30 s at now=1000 gives until=31000.
        until = maxOf(until, nowMs + maxOf(0, retryAfterS ?: 0) * 1000L)
    }
}
