/*
 * Plain JUnit checks, with no Android runtime, of three chart rules. The first is RegenGate's
 * choice of whether to regenerate for a newer bar. The second is ChartMath zoom, pan and clamp on
 * a Range. The third is OverlayBuilder keeping only the level drawings whose role is shown.
 */
package com.daltelix.app.chart

import com.daltelix.app.data.Drawing
import com.daltelix.app.data.Snapshot
import org.junit.Assert.assertEquals
import org.junit.Test

class ChartRulesTest {

    /**
     * The third Decision field is the milliseconds still to wait. After failed(30, 2_000), the
     * wait at 3_000 is 2_000 + 30_000 - 3_000 = 29_000. At 40_000 that window is over, but 11_000
     * remain until 51_000, which is 50 s after the go at 1_000.
     */
    @Test fun regenGateGoesOnceForANewerBarAndHonoursRetryAfterAndTheMinimumGap() {
        val g = RegenGate()
        assertEquals("current", g.decide(null, 100, 0).why)
        assertEquals("current", g.decide(100, 100, 0).why)
        assertEquals(RegenGate.Decision(true, "go"), g.decide(200, 100, 1_000))
        assertEquals("tried", g.decide(200, 100, 2_000).why)
        g.failed(30, 2_000)                                   // the same bar may be retried after 30 s
        assertEquals(RegenGate.Decision(false, "retry-after", 29_000), g.decide(200, 100, 3_000))
        assertEquals(RegenGate.Decision(false, "min-gap", 11_000), g.decide(200, 100, 40_000))
        assertEquals(RegenGate.Decision(true, "go"), g.decide(200, 100, 51_000))
    }

    @Test fun zoomClampAndPanKeepTheWindowAtTheEdges() {
        // Factor 0.5 halves the span from 100 to 50, and focal 1.0 keeps the right edge at 100.
        assertEquals(Range(50.0, 100.0), ChartMath.zoom(Range(0.0, 100.0), 0.5, focal = 1.0))
        // Factor 0.1 would leave a span of 2; the result has span 10 centred on the old centre 10.
        assertEquals(Range(5.0, 15.0), ChartMath.zoom(Range(0.0, 20.0), 0.1))          // never under MIN_BARS
        // Factor 2.0 would give a span of 200, which is cut to maxSpan 150, while focal 0.0 keeps
        // the left edge at 0.
        assertEquals(Range(0.0, 150.0), ChartMath.zoom(Range(0.0, 100.0), 2.0, 0.0, maxSpan = 150.0))
        // Past the newest bar plus room, or before the first bars, only a shift is applied.
        assertEquals(Range(4.5, 104.5), ChartMath.clamp(ChartMath.pan(Range(90.0, 190.0), -10.0), 100, 5))
        // Pan subtracts its delta, as 10..20 by 5 gives 5..15 in the next assert. Here 90..190
        // becomes 100..200 and is shifted back, keeping its span, until the right edge is 104.5
        // (bar 99's end 99.5 plus room 5). Likewise -100..-50 is shifted until its right edge is
        // 4.5 (bar 0's start -0.5 plus 5).
        assertEquals(Range(-45.5, 4.5), ChartMath.clamp(ChartMath.pan(Range(-90.0, -40.0), 10.0), 100, 5))
        assertEquals(Range(5.0, 15.0), ChartMath.clamp(ChartMath.pan(Range(10.0, 20.0), 5.0), 100, 5))
    }

    /**
     * Only the S1 level comes through as role "support". Its price also appears in near, while R1
     * is left out of both lists.
     */
    @Test fun overlayBuilderKeepsOnlyShownRoles() {
        fun level(label: String, p: Double) = Drawing(type = "hline", layer = "levels", label = label, price = p)
        val s = Snapshot(drawings = listOf(level("R1", 110.0), level("S1", 90.0)))
        val ov = OverlayBuilder.build(s, shown = { it == "support" })
        assertEquals(listOf("support" to 90.0), ov.lines.map { it.role to it.price })
        assertEquals(listOf(90.0), ov.near)
    }
}
