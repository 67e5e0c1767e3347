/*
 * Compose UI tests of the Watchlist and Settings screens for a newly signed-up account. The first
 * test stars a loaded symbol, removes it, reopens a chart from the recent list and clears that
 * list. The second test checks the account details and saves defaults and the indicator set. It
 * then works through each password-change rule to a successful change, confirms the old password
 * is refused, and logs out.
 */
package com.daltelix.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.daltelix.app.AppTest
import com.daltelix.app.button
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.ApiResult
import com.daltelix.app.data.MemoryCookieStore
import com.daltelix.app.data.PersistentCookieJar
import com.daltelix.app.type
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 15 and 16: the Watchlist and Settings screens. */
class OtherScreensTest : AppTest() {

    /**
     * Both screens and the star are icon buttons, so they are reached by content description.
     */
    private fun open(what: String) = compose.onNodeWithContentDescription(what).performClick()

    @Test fun watchlistShowsAStarredSymbolWithItsNameRemovesItOpensARecentChartAndClears() {
        signIn()
        launch()
        waitForText("SPY · 1D", substring = true)
        // The ticker field is found as the text input currently showing SPY.
        compose.onNode(hasText("SPY") and hasSetTextAction()).performTextReplacement("MSFT")
        clickText("Load")
        waitForText("MSFT · 1D", substring = true)
        open("Add to watchlist")
        open("Watchlist")
        waitForText("Microsoft Corporation", substring = true)
        open("Remove MSFT")
        waitForText("Empty - tap the star next to the logo on a chart to add its symbol.")
        // With the watchlist empty, SPY is still listed as a recent symbol, and tapping it reopens
        // its chart.
        clickText("SPY")                                   // a recent row
        waitForText("SPY · 1D", substring = true)
        open("Watchlist")
        clickText("Clear")
        waitForText("Symbols you open appear here.")
    }

    @Test fun settingsShowsTheAccountSavesDefaultsAndIndicatorsChangesThePasswordAndLogsOut() {
        val (user, password) = signIn()
        launch()
        waitForText("SPY · 1D", substring = true)
        open("Settings")
        // The screen shows the user name and the role, which is "user" here.
        waitForText(user); waitForText("user")             // name and role
        // The space and '!' break the symbol rule, so Save must show the rule instead of saving.
        type("Default symbol", "bad symbol!")
        button("Save")
        waitForText("Symbol: 1-12 chars A-Z 0-9 . ^ / = -")
        type("Default symbol", "msft"); clickText("1h"); clickText("UTC")
        button("Save")
        waitForText("Saved")
        // The saved defaults are read back from the server, where the symbol is stored in
        // uppercase.
        val prefs = runBlocking { app.api.prefs() }.getOrNull()?.prefs
        assertEquals(listOf("MSFT", "1h", "UTC"), listOf(prefs?.ticker, prefs?.timeframe, prefs?.tz))
        button("Save indicator set")
        waitForText("Indicator set saved as default (", substring = true)

        val fresh = "Harbor-Kite-73"
        button("Change password"); waitForText("Enter your current password")
        type("Current password", password)
        // Each press of Change password stops at the next unmet rule: no current password, then a
        // new password that is too short, then a confirmation that does not match.
        button("Change password"); waitForText("New password: at least 10 characters")
        type("New password", fresh)
        button("Change password"); waitForText("The passwords do not match")
        // Twelve repeated letters pass the length check and match each other, but the server
        // refuses them as weak.
        type("New password", "aaaaaaaaaaaa"); type("Confirm new password", "aaaaaaaaaaaa")
        button("Change password")
        waitForText("Password is too weak Passwords with few kinds of characters are easy to guess.", substring = true)
        type("New password", fresh); type("Confirm new password", fresh)
        button("Change password"); waitForText("Password changed. Other devices were signed out.")
        // A fresh client with an empty cookie jar must be refused with 401 when it uses the old
        // password.
        val old = runBlocking { ApiClient(server.baseUrl, PersistentCookieJar(MemoryCookieStore())).login(user, password) }
        assertTrue("old password: $old", old is ApiResult.Err && old.code == 401)

        // Logging out must lead back to the sign-in screen.
        button("Log out")
        waitForText("No account yet?")
    }
}
