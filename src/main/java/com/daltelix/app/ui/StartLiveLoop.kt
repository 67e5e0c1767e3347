package com.daltelix.app.ui

import com.daltelix.app.data.LiveReply
import com.daltelix.app.data.Snapshot
import kotlinx.coroutines.delay

/**
 * Background freshness loop. It polls the quote every 10s and re-generates
 * for a genuinely-newer closed bar via a [RegenGate], with no user message.
 * Paused while the app is backgrounded/locked ([ChartViewModel.visible]) and
 * stopped when the generation ([ChartViewModel.seq]) changes, so it never
 * hits the network while hidden and never regenerates a stale chart.
 */
suspend fun startLiveLoop(gen: Int, viewModel: ChartViewModel, snap: Snapshot) {
    delay(1500)
    while (true) {
        // Wait until visible (no polling while hidden). Stops once the generation changes.
        while (gen == viewModel.seq && !viewModel.visible) delay(ChartViewModel.LIVE_MS)
        if (gen != viewModel.seq) return
        val live = viewModel.api.live(snap.displayTicker, snap.timeframe, snap.session).getOrNull()
        // The fetch suspends, so the generation may have changed meanwhile; without this re-check
        // a stale reply could overwrite the new chart's live state.
        if (gen != viewModel.seq) return
        if (live != null) {
            viewModel.setLive(live)
            val newestCandidate = live.newestClosedT
            // Bar time is element 0 of the last candle; an empty or malformed series gives null.
            val lastBarT = (snap.candles.lastOrNull()?.getOrNull(0)?.toLong())
            val decision = viewModel.gateFor(snap).decide(newestCandidate, lastBarT, System.currentTimeMillis())
            // Returning here ends this loop, since generate starts a new generation.
            if (decision.go) { viewModel.generate(silent = true); return }
            when (decision.why) {
                "tried" -> viewModel.setRegenNote("Newest bar pending")
                "current" -> Unit
                else -> viewModel.setRegenNote("Refresh in ${(decision.waitMs + 999) / 1000} s")
            }
        }
        // No network hit while hidden.
        do {
            // This also runs after a poll, so one pass waits at least 10s before the next fetch.
            delay(ChartViewModel.LIVE_MS)
            if (gen != viewModel.seq) return
        } while (!viewModel.visible)
    }
}

// Extensions: members named so would clash with the JVM setters of the live / regenNote properties.
private fun ChartViewModel.setLive(v: LiveReply) { live = v }
private fun ChartViewModel.setRegenNote(v: String) { regenNote = v }
