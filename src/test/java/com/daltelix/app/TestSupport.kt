package com.daltelix.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.daltelix.app.data.ApiResult
import com.daltelix.stub.StubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as its host starts it (Robolectric), against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val server: StubServer get() = shared
    val app: DalteLixApp get() = ApplicationProvider.getApplicationContext()

    /** Robolectric makes a new Application per test, but the default AndroidViewModel factory and the
     *  preferencesDataStore delegate keep the first one they saw (its ApiClient, its store file): forget
     *  both after each test, so the next test's Application is the one they take. */
    @After
    fun forgetFirstTestsSingletons() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val store = Class.forName("com.daltelix.app.data.LocalStoreKt").getDeclaredField("dataStore\$delegate")
            .apply { isAccessible = true }.get(null)
        store.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(store, null)
    }

    /** A fresh account made through the app's own sign-up calls; not signed in. */
    fun newAccount(): Pair<String, String> = runBlocking {
        val user = "user${++seq}x${System.nanoTime() % 100_000}"
        val password = "Candle-Walk-${seq}9z"
        val token = (app.api.signupToken() as ApiResult.Ok).value
        val r = app.api.signup(user, "$user@example.com", password, password, true, token)
        assertTrue("sign-up of $user: $r", r is ApiResult.Ok)
        user to password
    }

    /** Signs in through the app's client, so the session cookie is saved as after a real sign-in. */
    fun signIn(account: Pair<String, String> = newAccount()): Pair<String, String> = account.also {
        val r = runBlocking { app.api.login(it.first, it.second) }
        assertTrue("sign-in: $r", r is ApiResult.Ok)
    }

    /** Starts MainActivity as the manifest routes it: its launcher entry, or its VIEW filter for [uri]. */
    fun launch(uri: String? = null): ActivityScenario<MainActivity> {
        val intent = if (uri == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        return ActivityScenario.launch(intent)
    }

    /** Waits for [text], moving the main looper's clock on so that the app's delays elapse. */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
        compose.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun clickText(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        compose.onAllNodesWithText(text, substring).onFirst().performClick()
    }

    companion object {
        private var seq = 0

        /** One stand-in for the JVM, started before DalteLixApp.onCreate reads daltelix.baseUrl. */
        val shared: StubServer by lazy {
            StubServer().start().also { System.setProperty("daltelix.baseUrl", it.baseUrl) }
        }

        @BeforeClass
        @JvmStatic
        fun startServer() {
            shared
        }
    }
}
