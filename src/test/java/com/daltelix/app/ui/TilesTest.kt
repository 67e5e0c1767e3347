/*
 * Compose UI tests, run under Robolectric, for the collapsible tiles of the chart screen opened
 * from one deep link. tap waits for a text, then scrolls to its first match and clicks it. toggle
 * reads a tile's state from whether one node holds both its title and the ▾ or ▸ arrow, and taps
 * only when that state differs, since each tap flips it.
 */
package com.daltelix.app.ui

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.daltelix.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TilesTest : AppTest() {
    private val link = "https://www.daltelix.com/chart?t=AAPL&tf=1D"
    private val hist = "History check (20 years) + model check"

    private fun tap(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        compose.onAllNodesWithText(text, substring).onFirst().performScrollTo().performClick()
    }

    private fun shows(title: String, arrow: String) =
        compose.onAllNodes(hasText(title).and(hasText(arrow))).fetchSemanticsNodes().isNotEmpty()

    /** Taps a tile's header unless it already shows [open], then waits until it does (the state goes through LocalStore). */
    private fun toggle(title: String, open: Boolean = true) {
        val arrow = if (open) "▾" else "▸"
        waitForText(title)
        if (!shows(title, arrow)) tap(title)
        // waitUntil throws after 15 seconds if the arrow never flips, which fails the test.
        compose.waitUntil(15_000) { shows(title, arrow) }
    }

    @Test fun tilesOpenPersistAcrossARestartLoadIntelAndCloseAndNewsOpensItsLink() {
        signIn()
        var sc = launch(link)
        listOf("Fundamentals", "News & Sentiment", hist).forEach { toggle(it) }
        sc.close()
        sc = launch(link)                                   // a new view model: the open state comes from LocalStore
        // The loading texts have to appear before the content, so each tile fetches its data again
        // after the restart, with no tap.
        waitForText("Loading fundamentals…"); waitForText("Loading news…")
        waitForText("PT consensus"); waitForText("Stand-in Wire", substring = true)
        waitForText("Chance up"); waitForText("Model check on a fixed basket", substring = true)
        // The substring matches the headline titles, which give a percentage move, then "to" and a
        // price.
        tap("% to ", substring = true)                      // a headline row
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString!!, started.dataString!!.startsWith("https://example.com/daltelix-stand-in/news/AAPL/"))
        toggle("Fundamentals", open = false)
        assertTrue(compose.onAllNodesWithText("PT consensus").fetchSemanticsNodes().isEmpty())
        sc.close()
    }

    @Test fun aiTileShowsTheErrorThenRetryLoadsAReadyView() {
        signIn()
        val sc = launch(link)
        toggle(hist); waitForText("Chance up")              // intel is in, so only the AI call meets the failure
        toggle("AI Outlook (commentary, not a probability)")
        // The next call under this path answers 500, so the first load shows the error and the
        // retry then gets a ready reply.
        server.failNext("/api/analyses/", 500)
        tap("Load AI outlook")
        waitForText("AI view unavailable", substring = true)
        tap("Retry")
        waitForText("generating", substring = true)
        waitForText("Catalysts")
        sc.close()
    }
}
