package com.daltelix.app.ui

import com.daltelix.app.data.Snapshot
import kotlinx.coroutines.delay

/** While the intel is PENDING, poll the trigger's analysis every 3s for up to 4 minutes and adopt it once it has candles and a final status. */
internal suspend fun ChartViewModel.refreshIntel(seed: Int, trigger: Snapshot) {
    val t0 = System.currentTimeMillis()
    // Stops when a newer cycle bumps seq or the status leaves PENDING.
    while (seed == seq && snap?.intel?.status == "PENDING") {
        delay(3_000)
        // A failed fetch ends polling without retrying.
        val fresh = api.analysis(trigger.analysisId).getOrNull() ?: return
        // A newer cycle has started; leave snap untouched.
        if (seed != seq) return
        if (fresh.candles.isNotEmpty() && fresh.intel?.status != "PENDING") {
            snap = fresh
            return
        }
        // Gives up after four minutes, leaving snap pending.
        if (System.currentTimeMillis() - t0 > 240_000) return
    }
}
