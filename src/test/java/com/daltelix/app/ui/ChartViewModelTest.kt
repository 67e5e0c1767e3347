/*
 * Tests ChartViewModel directly, without UI, against the shared StubServer. The cases are a 429
 * retried with a visible countdown, silent refreshes that fail but keep the chart, loadOlder
 * together with what later refreshes keep or reset, and the live loop pausing while hidden. The
 * server's failNext makes the very next call to a path fail, and until moves the looper clock
 * forward so the model's delays elapse.
 */
package com.daltelix.app.ui

import android.os.Looper
import com.daltelix.app.AppTest
import com.daltelix.app.chart.Range
import com.daltelix.app.data.Selection
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChartViewModelTest : AppTest() {

    /** Moves the main looper's clock on (the app's delays) until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        // 3000 rounds of 100 ms give up to 300 s of looper time. The 5 ms real sleep leaves time
        // for network work running off the main thread.
        repeat(3000) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        throw AssertionError("condition not met")
    }

    /**
     * The model is created before signIn, so generate is the first call that uses the session.
     */
    private fun loaded() = ChartViewModel(app).also { signIn(); it.generate(); until { it.snap != null && !it.busy } }

    @Test fun generateRetriesA429ThenAppliesTheSnapshotAndSavesSelectionAndRecent() {
        signIn()
        // Only the next /api/analyses call answers 429, with Retry-After 2; the retry then
        // succeeds.
        server.failNext("/api/analyses", 429, retryAfter = 2)
        val vm = ChartViewModel(app).apply { ticker = "msft"; tf = "1h" }
        val seen = HashSet<String>()
        vm.generate()
        // The status is sampled on every round, so short-lived countdown texts are caught.
        until { seen += vm.status; vm.snap != null && !vm.busy }
        assertTrue(seen.toString(), seen.containsAll(listOf("Busy, retrying in 2 s", "Busy, retrying in 1 s")))
        assertEquals("MSFT", vm.snap!!.displayTicker)
        assertFalse(vm.statusBad)
        // The lowercase ticker is saved in uppercase as the last selection.
        assertEquals(Selection("MSFT", "1h", "regular"), runBlocking { app.store.last() })
        until { vm.recent.firstOrNull() == "MSFT" }
        until { vm.snap!!.intel?.status != "PENDING" }          // pending intel is polled until ready
    }

    @Test fun aSilentRefreshThatFailsKeepsTheChartWithItsNote() {
        val vm = loaded()
        val shown = vm.snap
        server.failNext("/api/analyses", 500)
        // A silent refresh that gets 500 must only set a note, not clear or replace the snapshot.
        vm.generate(silent = true)
        until { vm.regenNote == "Refresh failed - chart kept" }
        server.failNext("/api/analyses", 429, retryAfter = 5)
        vm.generate(silent = true)
        // With Retry-After 5, the note still names 50 s until the next refresh.
        until { vm.regenNote == "Busy - chart kept, next refresh in 50 s" }
        assertSame(shown, vm.snap)
        assertFalse(vm.busy || vm.statusBad)
    }

    @Test fun loadOlderPrependsBarsAndShiftsTheRangeWhichARefreshKeepsAndAGenerateDrops() {
        val vm = loaded()
        // The oldest base bar's time is taken before loading older bars.
        val first = vm.baseBars().first().t
        vm.range = Range(10.0, 60.0)
        vm.loadOlder()
        until { vm.older.isNotEmpty() }
        val n = vm.older.size
        assertTrue(vm.older.last().t < first)
        // The range moves by the n prepended bars, so the same bars stay in view.
        assertEquals(Range(10.0 + n, 60.0 + n), vm.range)
        vm.stretch = 2.0
        var shown = vm.snap
        // A silent refresh keeps the older bars, the stretch factor and the range.
        vm.generate(silent = true)
        until { vm.snap !== shown }
        assertEquals(n, vm.older.size)
        assertEquals(2.0, vm.stretch, 0.0)
        assertTrue(vm.range != null)
        shown = vm.snap
        // A user generate resets all three.
        vm.generate()                                       // the same chart again, asked for by the user
        until { vm.snap !== shown && !vm.busy }
        assertTrue(vm.older.isEmpty())
        assertNull(vm.range)
        assertEquals(1.0, vm.stretch, 0.0)
    }

    @Test fun theLiveLoopMergesALiveBarAndPausesWhileHidden() {
        val vm = loaded()
        until { vm.live != null }
        assertEquals("LIVE", vm.live!!.status)
        // The live bar replaces the last displayed bar.
        assertEquals(vm.live!!.bar, vm.displayBars().last())
        vm.setVisible(false)
        vm.live = null
        // 300 × 100 ms is 30 s of looper time while hidden, and live must stay null throughout.
        repeat(300) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }   // 30 s hidden
        assertNull(vm.live)
        vm.setVisible(true)
        until { vm.live != null }
    }
}
