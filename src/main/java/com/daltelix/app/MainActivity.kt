/*
 * Runs the whole Compose UI in one activity. The activity reads a ticker and an optional timeframe
 * from the URI query of the launching intent or of a later intent, and keeps that pair as
 * observable state. AppRoot switches between screens using a saveable enum. It goes from splash to
 * chart or login, sends the user back to login when the client reports unauthorized, starts the
 * view model whenever the chart is shown, and clears the deep link once it has been handed over.
 */
package com.daltelix.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.ApiResult
import com.daltelix.app.ui.ChartScreen
import com.daltelix.app.ui.ChartViewModel
import com.daltelix.app.ui.DalteLixTheme
import com.daltelix.app.ui.LoginScreen
import com.daltelix.app.ui.SettingsScreen
import com.daltelix.app.ui.SignupScreen
import com.daltelix.app.ui.SplashScreen
import com.daltelix.app.ui.WatchlistScreen

class MainActivity : ComponentActivity() {
    private val vm: ChartViewModel by viewModels()
    /**
     * Because this is observable state, a change made in onNewIntent recomposes AppRoot and reruns
     * the chart effect keyed on it. The consume callback sets it back to null.
     */
    private var deepLink: Pair<String, String?>? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        deepLink = parseLink(intent)
        val api = (application as DalteLixApp).api

        setContent {
            DalteLixTheme {
                AppRoot(api, vm, deepLink) { deepLink = null }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without a ticker leaves any pending link as it is instead of clearing it.
        parseLink(intent)?.let { deepLink = it }
    }

    private fun parseLink(i: Intent?): Pair<String, String?>? {
        val u = i?.data ?: return null
        // "t" takes priority over "ticker". If neither is present there is no link, even when a
        // timeframe is given. For example, "?ticker=X&tf=1d" yields (X, 1d).
        val t = u.getQueryParameter("t") ?: u.getQueryParameter("ticker") ?: return null
        val tf = u.getQueryParameter("tf") ?: u.getQueryParameter("timeframe")
        return t to tf
    }
}

@Composable
fun AppRoot(
    api: ApiClient,
    vm: ChartViewModel,
    deepLink: Pair<String, String?>?,
    consumeLink: () -> Unit,
) {
    // The screen survives configuration changes, so a restored state skips the splash probe
    // because of the guard below.
    var screen by rememberSaveable { mutableStateOf(Screen.Splash) }
    var pendingNotice by rememberSaveable { mutableStateOf<String?>(null) }

    // Lift 401 events from the API client into navigation.
    LaunchedEffect(Unit) {
        // Events are ignored on Login and Signup, so a 401 there neither stops the view model nor
        // replaces the notice.
        api.unauthorized.collect {
            if (screen != Screen.Login && screen != Screen.Signup) {
                vm.stopAll()
                pendingNotice = "Please sign in again."
                screen = Screen.Login
            }
        }
    }

    // Splash → chart or login. Cookie presence short-circuits the network probe.
    LaunchedEffect(Unit) {
        if (screen != Screen.Splash) return@LaunchedEffect
        // Without a stored session it goes straight to Login and makes no network call.
        if (!api.cookies.hasSession()) {
            screen = Screen.Login
            return@LaunchedEffect
        }
        screen = when (val r = api.meta()) {
            is ApiResult.Ok -> Screen.Chart
            is ApiResult.Err -> {
                // A 401 opens login with no message. Any other error passes its message to the
                // login screen.
                if (r.code != 401) pendingNotice = r.message
                Screen.Login
            }
        }
    }

    // Start the view model whenever we land on the chart screen; a pending deep link is consumed once applied.
    LaunchedEffect(screen, deepLink) {
        if (screen == Screen.Chart) {
            // The effect reruns every time the screen or the link changes, so coming back from
            // Watchlist or Settings calls start again, with null arguments when no link is
            // pending.
            vm.start(deepTicker = deepLink?.first, deepTf = deepLink?.second)
            // Clearing the link changes an effect key, so while still on Chart the effect runs
            // once more and calls start with nulls.
            if (deepLink != null) consumeLink()
        }
    }

    // Hardware back navigation.
    BackHandler(enabled = screen == Screen.Watchlist || screen == Screen.Settings || screen == Screen.Signup) {
        // Back goes from Signup to Login and from Watchlist or Settings to Chart. On other screens
        // back is left to the system.
        screen = if (screen == Screen.Signup) Screen.Login else Screen.Chart
    }

    when (screen) {
        Screen.Splash -> SplashScreen()
        Screen.Login -> LoginScreen(
            api = api,
            notice = pendingNotice,
            onSignedIn = {
                pendingNotice = null
                screen = Screen.Chart
            },
            onSignup = { screen = Screen.Signup },
        )
        Screen.Signup -> SignupScreen(
            api = api,
            onBack = { screen = Screen.Login },
        )
        Screen.Chart -> ChartScreen(
            vm = vm,
            api = api,
            onWatchlist = { screen = Screen.Watchlist },
            onSettings = { screen = Screen.Settings },
        )
        Screen.Watchlist -> WatchlistScreen(
            vm = vm,
            onOpen = { ticker ->
                vm.pick(ticker)
                screen = Screen.Chart
            },
            onBack = { screen = Screen.Chart },
        )
        Screen.Settings -> SettingsScreen(
            vm = vm,
            api = api,
            onBack = { screen = Screen.Chart },
            onLoggedOut = {
                vm.stopAll()
                screen = Screen.Login
            },
        )
    }
}
