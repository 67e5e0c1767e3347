/*
 * Compose UI tests of the chart screen, each starting from a signed-in app with a cleared local
 * store that opens on SPY 1D. They cover the ticker field's validation and suggestions, the
 * timeframe chips, indicator toggles that persist across a relaunch, the zoom buttons, and the
 * overflow menu's PNG export and link sharing. Some tests read the ChartViewModel taken from the
 * activity, and share results are read from the chooser intents that Robolectric records.
 */
package com.daltelix.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.daltelix.app.AppTest
import com.daltelix.app.MainActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChartScreenTest : AppTest() {
    /**
     * The scenario is kept so a test can close this activity and launch a new one.
     */
    private lateinit var screen: ActivityScenario<MainActivity>

    /** Signs in and starts the app; it opens on SPY 1D. */
    private fun openChart(): ChartViewModel {
        signIn()
        runBlocking { app.store.clearAll() }    // the store outlives a test: start from SPY 1D
        var vm: ChartViewModel? = null
        // onActivity runs synchronously. ViewModelProvider on the activity returns the model held
        // in its ViewModelStore, so later asserts can read vm.
        screen = launch().onActivity { vm = ViewModelProvider(it)[ChartViewModel::class.java] }
        waitForText("SPY · 1D · Regular", substring = true)
        return vm!!
    }

    /**
     * The ticker input has no label of its own, so it is found as the text field that shares a
     * parent with the Load button.
     */
    private fun field() = compose.onNode(hasSetTextAction() and hasAnySibling(hasText("Load")))

    @Test fun chartLoadsAndInvalidTickerIsRefused() {
        openChart()
        // The trailing space keeps this from matching other text that merely contains "conf".
        waitForText("conf ", substring = true)                      // direction block
        waitForText("Stand-in server: generated prices", substring = true)   // the snapshot's disclaimer
        // '!' is outside the allowed ticker characters, so Load must refuse the value before any
        // request.
        field().performTextReplacement("A!B")
        clickText("Load")
        waitForText("Invalid ticker (1-12 chars", substring = true)
    }

    @Test fun suggestionTapLoadsThatSymbol() {
        openChart()
        // The field is clicked before typing so that the suggestion list can open under it.
        field().performClick()
        field().performTextReplacement("MSF")
        clickText("Microsoft Corporation")
        waitForText("MSFT · 1D · Regular", substring = true)
    }

    @Test fun timeframeChipRegenerates() {
        openChart()
        clickText("1W")
        waitForText("SPY · 1W · Regular", substring = true)
    }

    @Test fun drawerTogglesARoleAndTheChoicePersists() {
        openChart()
        val box = isToggleable() and hasParent(hasText("EMA 50"))
        fun state() = compose.onNode(box).fetchSemanticsNode().config[SemanticsProperties.ToggleableState]
        compose.onNodeWithContentDescription("Indicators").performClick()
        val before = state()
        // Both waits compare against the state captured before the first click. After the
        // relaunch, this proves the stored choice is shown rather than the default.
        fun waitForFlip() = compose.waitUntil(5_000) { idle(); state() != before }
        compose.onNode(hasText("EMA 50")).performScrollTo().performClick()
        waitForFlip()
        // A new start of the app (new activity and view model) shows the stored choice.
        screen.close()
        launch()
        waitForText("SPY · 1D · Regular", substring = true)
        compose.onNodeWithContentDescription("Indicators").performClick()
        waitForFlip()
    }

    @Test fun zoomButtonsChangeAndResetTheRange() {
        val vm = openChart()
        // A null range stands for the default window; the zoom buttons give it a concrete value.
        assertNull(vm.range)
        // The label is the minus sign character, not a hyphen, so clickText must match it exactly.
        clickText("−")
        val out = vm.range!!
        clickText("+")
        val back = vm.range!!
        // "+" after "−" must leave a narrower span than the zoomed-out one.
        assertTrue(back.to - back.from < out.to - out.from)
        vm.stretch = 2.0
        waitForText("scale ×2.0")
        // Reset must clear both the range and the stretch factor.
        clickText("↺")
        compose.waitForIdle()
        assertNull(vm.range)
        assertEquals(1.0, vm.stretch, 0.0)
    }

    private fun menu(item: String) {
        // The menu button is the clickable sibling of ↺ that has no text and no content
        // description. A substring match on "" matches any node that has one, so the two negations
        // exclude every labelled node.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("↺")) and !hasText("", substring = true) and
            !hasContentDescription("", substring = true)).performClick()
        clickText(item)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Robolectric queues each started activity, and this call takes one per share action, so each
     * menu share needs its own call.
     */
    private fun nextChooser(): Intent {
        var next: Intent? = null
        compose.waitUntil(15_000) {
            idle()
            next = shadowOf(app).nextStartedActivity
            next != null
        }
        assertEquals(Intent.ACTION_CHOOSER, next!!.action)
        @Suppress("DEPRECATION")
        return next!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    }

    @Test fun exportAndShareMenu() {
        openChart()
        menu("Share image…")
        @Suppress("DEPRECATION")
        val uri = nextChooser().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertNotNull(uri)
        assertEquals("content", uri!!.scheme)
        assertEquals("com.daltelix.app.files", uri.authority)
        menu("Save chart as PNG")
        waitForText("Saved to Pictures/DalteLix")
        menu("Share chart link")
        // The shared links are built from the server's base URL plus the current ticker and
        // timeframe, and the web link also adds the session.
        assertEquals("${server.baseUrl}/chart.png?t=SPY&tf=1D", nextChooser().getStringExtra(Intent.EXTRA_TEXT))
        menu("Share web chart link")
        assertEquals("${server.baseUrl}/chart?t=SPY&tf=1D&session=regular", nextChooser().getStringExtra(Intent.EXTRA_TEXT))
    }
}
