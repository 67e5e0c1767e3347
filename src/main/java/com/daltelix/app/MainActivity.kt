package com.daltelix.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.daltelix.app.ui.ChartViewModel
import com.daltelix.app.ui.DalteLixTheme

class MainActivity : ComponentActivity() {
    private val vm: ChartViewModel by viewModels()
    /**
     * Held as Compose state so a link arriving through onNewIntent recomposes AppRoot; the
     * callback clears it once handled.
     */
    private var deepLink: Pair<String, String?>? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate for the splash screen to attach.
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
        // A link with no ticker leaves the current pending link untouched rather than clearing it.
        parseLink(intent)?.let { deepLink = it }
    }

    private fun parseLink(i: Intent?): Pair<String, String?>? {
        val u = i?.data ?: return null
        // Short and long parameter names are both accepted; the timeframe may be absent.
        val t = u.getQueryParameter("t") ?: u.getQueryParameter("ticker") ?: return null
        val tf = u.getQueryParameter("tf") ?: u.getQueryParameter("timeframe")
        return t to tf
    }
}
