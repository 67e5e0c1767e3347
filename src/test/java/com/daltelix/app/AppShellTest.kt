/*
 * Drives the whole app under Robolectric through the launch intents its manifest declares, using
 * the Compose test rule, and covers three flows. The first signs in after a local error and a
 * server error. The second signs up after a rule error. The third starts with a saved session,
 * opens a VIEW link, ends that session from a second client and checks that the app falls back to
 * sign-in. The top-level helpers button, type and back are shared with other test classes. Every
 * wait moves Robolectric's main looper clock forward, because otherwise the app's posted delays
 * never elapse.
 */
package com.daltelix.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.MemoryCookieStore
import com.daltelix.app.data.PersistentCookieJar
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Clicks the enabled button [label] (the titles "Sign in", "Create account", "Change password" are plain text). */
internal fun AppTest.button(label: String) {
    // The node must have the text, a click action and be enabled. A title with the same text is
    // therefore never picked, and a button that is disabled while a request runs is waited out
    // rather than clicked.
    val node = hasText(label) and hasClickAction() and isEnabled()
    // Each poll advances the main looper by 50 ms of fake time. Without this, work posted to the
    // main thread never runs and the wait fails after 15 s.
    compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
    }
    // onNode needs exactly one match. Scrolling first lets a button that lies below a scrolling
    // form still be clicked.
    compose.onNode(node).performScrollTo().performClick()
}

/**
 * The field's whole content is replaced, so typing into a field again (as with Password after the
 * wrong one) does not append to the old text.
 */
internal fun AppTest.type(label: String, text: String) =
    compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

/**
 * Back is sent through the activity's OnBackPressedDispatcher on its own thread, so the app's back
 * handling reacts as it would to the system back.
 */
internal fun back(s: ActivityScenario<MainActivity>) = s.onActivity { it.onBackPressedDispatcher.onBackPressed() }

/** Jobs 1-4, 17 and 18: launch, sign in, create an account, saved session and its expiry, deep link, back. */
class AppShellTest : AppTest() {

    @Test fun noSessionShowsSignInWhoseErrorsAndSuccessLeadToTheChartAndSettingsBacksOut() {
        // This pair must match the account the StubServer starts with, because this test does not
        // create it.
        val (user, password) = "demo" to "Demo-Chart-2024"     // the stand-in's start account
        val s = launch()
        waitForText("No account yet?")
        // Submitting the empty form has to give the local prompt before any wrong-credentials case
        // is tried.
        button("Sign in")
        waitForText("Enter your username and password")
        type("Username", user); type("Password", "Wrong-Pass-123")
        button("Sign in")
        waitForText("Wrong username or password")
        type("Password", password)
        button("Sign in")
        // The chart title carries more than ticker and timeframe, so only a substring match is
        // made.
        waitForText("SPY · 1D", substring = true)
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("Signed in as")
        // Back from Settings must land on the chart again, not leave the app.
        back(s)
        waitForText("SPY · 1D", substring = true)
    }

    /**
     * Opening the sign-up form and backing out, then opening it again, checks that back returns to
     * sign-in in between.
     */
    @Test fun createAnAccountAfterARuleErrorThenSignInWithIt() {
        val s = launch()
        clickText("Create one")
        waitForText("Repeat password")
        back(s)
        clickText("Create one")
        // The empty form is submitted first so the username rule message appears.
        button("Create account")
        waitForText("Username: 3-32 characters a-z 0-9 _ . -")
        // nanoTime modulo 1_000_000 adds at most six digits, so the name stays within the 3-32
        // rule and rarely repeats across tests sharing the one server.
        val user = "new${System.nanoTime() % 1_000_000}"
        val pw = "Harbor-Kite-73"
        type("Username", user); type("Email", "$user@example.com"); type("Password", pw); type("Repeat password", pw)
        // onNode fails unless the form shows exactly one toggleable node. That node is ticked
        // before the second submit.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        button("Create account")
        waitForText("Account $user created. You can sign in now.")
        button("Back to sign in")
        type("Username", user); type("Password", pw)
        button("Sign in")
        waitForText("SPY · 1D", substring = true)
    }

    @Test fun savedSessionSkipsSignInDeepLinkOpensItsSymbolAndA401ReturnsToSignIn() {
        // signIn saves the session cookie through app.api before the activity starts, so the
        // launch skips the sign-in screen.
        signIn()
        // The link's lowercase ticker must come out uppercase in the title.
        launch("https://www.daltelix.com/chart?t=msft&tf=1W")
        waitForText("MSFT · 1W", substring = true)
        // End the session on the server with the same cookie, through a second client.
        val cookie = app.getSharedPreferences("session", Context.MODE_PRIVATE).getString("cookies", null)
        runBlocking { ApiClient(server.baseUrl, PersistentCookieJar(MemoryCookieStore(cookie))).logout() }
        // The next request with the ended session must lead to the re-sign-in message and the
        // sign-in screen.
        clickText("1D")
        waitForText("Please sign in again.")
        waitForText("No account yet?")
    }
}
