/*
 * Hosts the app's root screen, switching between a home layout and a full-screen chart layout
 * according to ui.chartMode. On first composition it loads persisted credentials and preferences
 * into AppViewModel. It then builds one ChartController whose callbacks route screenshots, symbol
 * prefill, suggestions, location requests and browse requests back into the view model. Prompts
 * for an armed ticker, a pending browse URL and a Google sign-in error are driven by nullable
 * fields in the collected ui state. Every dismissal goes through a view model call launched in the
 * composition's coroutine scope.
 */
package com.daltelix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import kotlinx.coroutines.launch

/**
 * Root composable; the persisted values are nullable and are passed on as empty strings when
 * missing, and a non-null webLaunchUrl opens the chart directly; the opt-in is needed for
 * WindowInsets.isImeVisible.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChartScreen(
    vm: AppViewModel,
    persistedToken: String?,
    persistedKey: String?,
    persistedSession: String?,
    persistedModel: String,
    webLaunchUrl: String?,
) {
    // Each emission of vm.ui recomposes the screen, and every branch below reads ui through this
    // delegate, so it always sees the current state value.
    val ui by vm.ui.collectAsState()
    val context = LocalContext.current
    // This scope is cancelled when ChartScreen leaves composition, so view model calls launched
    // from callbacks or buttons stop with the screen.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once each time the screen enters composition: API key first, then
    // the Claude session, then the model preference.
    LaunchedEffect(Unit) {
        vm.loadApiKey(persistedToken.orEmpty(), persistedKey.orEmpty())
        vm.loadClaudeSession(persistedSession.orEmpty())
        vm.setModelPreference(persistedModel)
    }
    // Remembered, so the cache file is created and reset to an empty JSON array only on first
    // composition, not on every recomposition.
    val streamFile = remember { File(context.cacheDir, "stream.json").apply { writeText("[]") } }

    // Both launchers are created during composition, before the controller, because the
    // controller's location callback passes locPermission on to the view model.
    val locSettings = luannLocationSettingsLauncher()
    val locPermission =
        luannLocationPermissionLauncher { cont ->
            val found = vm.handleLocationPermissionResult(context.findActivity(), cont)
            if (found != null) locSettings.launch(found)
        }

    // Remembered without keys, so there is one controller per composition lifetime, and its
    // lambdas keep the vm, context and scope captured at first composition.
    val controller = remember {
        ChartController(
            context = context,
            onStateChange = { vm.setChartState(it) },
            onScreenshot = { b64 -> scope.launch { vm.sendToClaude(b64) } },
            onStreamScreenshot = { b64, id, w, h, outView ->
                scope.launch {
                    // The string returned by streamToClaude is loaded into the view the controller
                    // passed in, after the suspending call finishes.
                    outView.loadUrl(vm.streamToClaude(File(context.cacheDir, "stream.json"), b64, id, w, h))
                }
            },
            onPrefill = { sym, iv ->
                scope.launch {
                    // The symbol is uppercased for both state and prefs, so "aapl" becomes "AAPL",
                    // and a null symbol stays null.
                    vm.patchUi { copy(chartSymbol = sym?.uppercase(), chartInterval = iv) }
                    // This runs in the same coroutine after patchUi, so the saved prefs never get
                    // ahead of the UI state.
                    vm.persistPrefsNow("symbol" to sym?.uppercase(), "interval" to iv)
                }
            },
            onRecordSuggest = { sym, iv ->
                scope.launch { vm.patchUi { copy(lastSuggestedSymbol = sym, lastSuggestedInterval = iv) } }
            },
            onLocationRequest = { onResult ->
                vm.requestLocationWithPermission(
                    activity = context.findActivity(),
                    permissionLauncher = locPermission,
                    continuation = onResult,
                )
            },
            onBrowse = { url -> vm.openBrowse(url) },
        )
    }
    // Keyed on the controller, so destroy runs once when the screen leaves composition.
    DisposableEffect(controller) {
        onDispose { controller.destroy() }
    }

    // Back is intercepted only while a chart mode is active; otherwise the system handles it. The
    // trailing Unit makes the lambda return Unit whatever close returns.
    BackHandler(enabled = ui.chartMode != ChartMode.Off) { controller.close(); Unit }

    // Runs again each time webLaunchUrl changes and returns early on null. The launch suggestion
    // is cleared before the chart opens with the last suggested symbol and interval.
    LaunchedEffect(webLaunchUrl) {
        val url = webLaunchUrl ?: return@LaunchedEffect
        vm.clearLaunchSuggestion()
        controller.open(sym = ui.lastSuggestedSymbol, iv = ui.lastSuggestedInterval, url = url)
    }

    val charting = ui.chartMode != ChartMode.Off
    val chartErr = remember { mutableStateOf(false) }
    val settingsVisible = remember { mutableStateOf(false) }

    // Reading this during composition makes the layout recompose whenever the keyboard shows or
    // hides.
    val isKeyboardOpen = WindowInsets.isImeVisible

    // System bar padding is applied here only in chart mode; in home mode the header row pads for
    // the status bar itself.
    Box(
        Modifier.fillMaxSize().background(C.bgColor)
            .let { if (charting) it.statusBarsPadding().navigationBarsPadding() else it },
    ) {
        if (!charting) {
            Column(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.padding(start = 16.dp, end = 12.dp, top = 10.dp, bottom = 6.dp)
                        .statusBarsPadding()
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("ChartIQ", fontSize = 22.sp, fontWeight = FontWeight.SemiBold, color = C.text)
                    IconButton(onClick = { settingsVisible.value = true }) {
                        Icon(Icons.Default.Settings, contentDescription = "Settings", tint = C.textMuted)
                    }
                }
                HorizontalDivider(color = C.line)
                // weight(1f) gives LuannScreen all the height left below the header and divider.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    LuannScreen(
                        vm = vm,
                        stateId = "home",
                        controller = controller,
                        streamFile = streamFile,
                    )
                }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Back goes through webBackOrClose, while Close always calls close.
                    NavBtn("‹ Back") { controller.webBackOrClose() ; Unit }
                    NavBtn("Close") { controller.close() ; Unit }
                    Text(
                        ui.chartLabel,
                        color = C.textMuted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // The factory hands over the controller's existing webView instead of building
                    // a new view.
                    AndroidView(
                        factory = { controller.webView },
                        modifier = Modifier.fillMaxSize(),
                    )
                    // In Browse mode a translucent hint sits over the top of the web view.
                    if (ui.chartMode == ChartMode.Browse) {
                        Text(
                            "Browsing — the chart keeps running behind this",
                            color = Color.White,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.align(Alignment.TopCenter).padding(8.dp)
                                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                        )
                    }
                    // Error banner is drawn above the bottom edge, over the web view, whenever
                    // chartErr is true.
                    if (chartErr.value) {
                        Box(
                            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 64.dp)
                                .align(Alignment.BottomCenter)
                                .background(Color(0xF71E2230), RoundedCornerShape(10.dp))
                                .border(1.dp, Color(0xFF3A4150), RoundedCornerShape(10.dp))
                                .padding(12.dp),
                        ) {
                            Text(
                                "TradingView didn't load — check your connection.",
                                color = C.text, fontSize = 13.sp, modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    // The interval strip appears only while the keyboard is open and docks at the
                    // bottom of the chart area.
                    if (isKeyboardOpen) {
                        Row(
                            modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter)
                                .background(C.field.copy(alpha = 0.4f))
                                .padding(4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Groups are matched on label but switched by key. If chartInterval
                            // equals a group's label, for example "1h", that group is left out and
                            // every other group gets a button.
                            val rest = INTERVAL_GROUPS.filter { it.label != ui.chartInterval }
                            rest.forEach { g ->
                                Row(
                                    Modifier.size(40.dp, 36.dp)
                                        .background(C.field, RoundedCornerShape(8.dp))
                                        .border(0.5.dp, C.line, RoundedCornerShape(8.dp))
                                        .clickable {
                                            // Switches the interval by the group's key, then calls
                                            // getBounds with no-op callbacks.
                                            controller.changeInterval(g.key)
                                            controller.getBounds(onReady = { }, onSend = {})
                                        },
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Center,
                                ) {
                                    Text(
                                        g.label, color = C.text, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Shown whenever armedTicker is non-null; both outside dismissal and OK call resetArmState.
    if (ui.armedTicker != null) {
        AlertDialog(
            onDismissRequest = { scope.launch { vm.resetArmState() } },
            title = { Text("Ready to trade") },
            text = { Text("Paste a ticker from Robinhood into your message, or type it. NovaIQ will arm this mode once it sees the symbol.") },
            confirmButton = {
                TextButton(onClick = { scope.launch { vm.resetArmState() } }) {
                    Text("OK")
                }
            },
        )
    }

    // Visibility of the settings sheet is local UI state, not kept in the view model.
    if (settingsVisible.value) {
        SettingsSheet(onDismiss = { settingsVisible.value = false })
    }

    // The browse prompt appears while pendingUrl is non-null, and url holds the value captured at
    // composition.
    ui.pendingUrl?.let { url ->
        AlertDialog(
            onDismissRequest = { scope.launch { vm.declineBrowse() } },
            title = { Text("Browse the web?") },
            text = { Text("Open this page inside your chart? It renders over the chart, and the chart keeps running behind.") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The steps run in order in one coroutine: the view model confirms first,
                        // then the controller switches to browse mode with the URL, then binds.
                        vm.confirmBrowse()
                        controller.browseMode(url)
                        controller.bind()
                    }
                }) { Text("Browse") }
            },
            dismissButton = {
                TextButton(onClick = { scope.launch { vm.declineBrowse() } }) { Text("Cancel") }
            },
        )
    }
    // The sign-in error text is shown as it stands, and both dismissal paths clear it through the
    // view model.
    ui.googleError?.let { msg ->
        AlertDialog(
            onDismissRequest = { scope.launch { vm.dismissGoogleError() } },
            title = { Text("Google sign-in") },
            text = { Text(msg) },
            confirmButton = {
                TextButton(onClick = { scope.launch { vm.dismissGoogleError() } }) { Text("OK") }
            },
        )
    }
}

/**
 * Small fixed-size 34 by 28 dp bordered button with centered text, where the whole box is the
 * click target.
 */
@Composable
private fun NavBtn(
    t: String,
    onClick: () -> Unit,
) {
    Box(
        Modifier.size(34.dp, 28.dp)
            .background(C.field, RoundedCornerShape(6.dp))
            .border(1.dp, C.line, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
    ,
        contentAlignment = Alignment.Center,
    ) {
        Text(t, color = C.text, fontSize = 15.sp)
    }
}
