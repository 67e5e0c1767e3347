/*
 * Builds the main chart screen as a modal drawer wrapped around a column with a fixed header and a
 * scrolling body. Everything shown is read from the view model. The screen only sends back
 * visibility changes and drawer opening. A screen narrower than 640 dp counts as a
 * phone, and that flag both filters the roles the chart receives and sets the chart height. When
 * no snapshot is loaded and nothing is busy, a placeholder shows the status message if it is
 * flagged bad, otherwise a search prompt.
 */
package com.daltelix.app.ui

import android.content.res.Configuration
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.daltelix.app.chart.CandleChart
import com.daltelix.app.chart.ChartInput
import com.daltelix.app.chart.ChartMath
import com.daltelix.app.chart.Range
import com.daltelix.app.chart.roleColor
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.Snapshot
import com.daltelix.app.domain.Fmt
import com.daltelix.app.domain.Markets
import com.daltelix.app.domain.Plain
import com.daltelix.app.domain.Roles
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.launch

// ======================================================== THE SCREEN

// ============================================================ SCREENS

@Composable fun ChartScreen(vm: ChartViewModel, api: ApiClient, onWatchlist: () -> Unit, onSettings: () -> Unit) {
    val cfg = LocalConfiguration.current
    // For example, a 411 dp wide screen counts as a phone and an 800 dp one does not.
    val phone = cfg.screenWidthDp < 640
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val life = LocalLifecycleOwner.current.lifecycle
    // Tell the view model whether the screen is visible
    DisposableEffect(life) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_START) vm.setVisible(true)
            if (e == Lifecycle.Event.ON_STOP) vm.setVisible(false)
        }
        life.addObserver(obs)
        ChartScreenObserverDisposable(life, obs)
    }
    // Binds the current role choices and phone flag, so ChartCard receives it as a function
    // reference and passes only a role string.
    fun shown(r: String) = Roles.shown(r, vm.roleChoices, phone)

    // Gestures work only while the drawer is open, so it can be swiped shut but opens only through
    // the callback given to DirectionBlock.
    ModalNavigationDrawer(drawerState = drawer, gesturesEnabled = drawer.isOpen,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = C.panel, modifier = Modifier.width(300.dp)) {
                ChartScreenIndicatorSheet(vm, ::shown, phone, scope, drawer)(this)
            }
        }
    ) {
        Column(Modifier.fillMaxSize().background(C.bg).statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Header(vm, onWatchlist, onSettings)
            // Only this inner column scrolls, so the header above stays in place.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                SearchRow(vm); TfRow(vm)
                // While busy, the bar shows, and a snapshot that is already loaded stays visible
                // below it.
                if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = C.accent, trackColor = C.line)
                StatusRow(vm)
                val snap = vm.snap
                if (snap != null) {
                    DirectionBlock(snap, vm, ChartScreenLaunchOpenDrawer(scope, drawer))
                    // On phones the height is 56% of screen height clamped to 300..560, so 800 dp
                    // gives 448 and 1100 dp gives 616 clamped to 560; other screens use 520.
                    ChartCard(snap, vm, api, ::shown, phone, if (phone) (cfg.screenHeightDp * 0.56f).coerceIn(300f, 560f) else 520f)
                    Tiles(snap, vm)
                    // The snapshot's own disclaimer is used when present, otherwise this fixed
                    // text.
                    Text(snap.disclaimer ?: "Not financial advice. Analysis only - no orders, no broker, no alerts are sent.",
                        modifier = Modifier.padding(12.dp), color = C.muted, fontSize = 11.sp)
                } else if (!vm.busy) {
                    Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.Center) {
                        Muted(if (vm.statusBad) vm.status else "Search a symbol and tap Generate.")
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/*
 * Draws the chart screen's top bar as one full-width row, taking its state from ChartViewModel and
 * its navigation from the caller's callbacks.
 */

// Header bar: logo, watchlist toggle for the shown ticker, and the watchlist and settings buttons.
@Composable
private fun Header(model: ChartViewModel, onWatchlist: () -> Unit, onSettings: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(C.panel).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Logo(28.dp)
        // The weighted spacer takes all the leftover width, so the logo stays at the left edge and
        // every button is pushed to the right.
        Spacer(Modifier.weight(1f))
        val ticker = model.snap?.displayTicker
        // When there is no snapshot or no display ticker, the star button is left out and only the
        // two navigation buttons show.
        if (ticker != null) {
            // Membership is checked again on each recomposition, and the icon, its description and
            // its tint all follow this one flag.
            val watched = ticker in model.watchlist
            // The lambda keeps the ticker read in this pass, so a tap toggles the ticker that was
            // on screen.
            IconButton(onClick = { model.toggleWatch(ticker) }) {
                Icon(
                    if (watched) Icons.Filled.Star else Icons.Outlined.Star,
                    contentDescription = if (watched) "Remove from watchlist" else "Add to watchlist",
                    tint = if (watched) C.warn else C.muted
                )
            }
        }
        // The watchlist and settings buttons only call the callbacks they are given; the caller
        // handles the navigation.
        IconButton(onClick = onWatchlist) { Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Watchlist", tint = C.muted) }
        IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = C.muted) }
    }
}

/*
 * Draws the symbol search bar of the chart screen: a monospace text field bound to the view
 * model's ticker, a Load button and an autocomplete list under them. The field's focus state is
 * kept locally and decides both the border colour and whether suggestions are ranked at all. The
 * Go key, the button and a tap on a suggestion all end in the same go call with the focus manager
 * and model. A tap on a suggestion writes the chosen symbol into the ticker first, so that call
 * sees the new value.
 */

// ---------------- Shared widgets ----------------

// Clears the focus (closing the keyboard and the suggestions), then loads the ticker as typed.
private fun go(focusManager: FocusManager, model: ChartViewModel) {
    focusManager.clearFocus()
    model.generate()
}

@Composable
private fun SearchRow(model: ChartViewModel) {
    // Held in remember so it survives recomposition, and changed only by the field's focus
    // callback; when false the suggestion list is empty and no dropdown is drawn.
    var focused by remember { mutableStateOf(false) }
    // Read here, in the composable scope, because the click and keyboard lambdas below run outside
    // composition and cannot read a composition local themselves.
    val focusManager = LocalFocusManager.current
    // Ranked suggestions for the current query while the field is focused; the dropdown
    // below hides them once the exact symbol is typed.
    val suggestions = if (focused) Markets.rank(model.symbols, model.ticker) else emptyList()
    // Stacks the input row over the dropdown, so the suggestions push later content down rather
    // than floating over it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
    Row(Modifier, verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        val mono = TextStyle(color = C.text, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
        // Characters capitalization only affects the soft keyboard; the uppercase in onValueChange
        // still applies to pasted or hardware-keyboard text.
        val keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters, autoCorrect = false, imeAction = ImeAction.Go)
        // The IME Go action takes the same path as the Load button.
        val keyboardActions = KeyboardActions(onGo = { go(focusManager, model) })
        BasicTextField(
            value = model.ticker,
            onValueChange = { model.ticker = it.uppercase(Locale.ROOT).take(12) },
            textStyle = mono, singleLine = true,
            keyboardOptions = keyboardOptions, keyboardActions = keyboardActions,
            cursorBrush = SolidColor(C.accent),
            modifier = Modifier
                .weight(1f)
                .background(C.field, RoundedCornerShape(8.dp))
                .border(1.dp, if (focused) C.accent else C.line, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 9.dp)
                .onFocusChanged { focused = it.isFocused },
            decorationBox = { inner ->
                Box {
                    // The hint is drawn only while the ticker is empty, and inner() is still
                    // called so the cursor shows over it.
                    if (model.ticker.isEmpty()) Muted("Symbol (AAPL, BTC-USD, EURUSD, /ES)")
                    inner()
                }
            })
        // Disabled while model.busy, which blocks repeat loads from the button.
        Button(
            onClick = { go(focusManager, model) },
            enabled = !model.busy,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = C.up, contentColor = C.bg)
        ) { Text("Load", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    }
    // -------- autocomplete dropdown --------
    if (suggestions.isNotEmpty() && !(suggestions.size == 1 && suggestions[0].s == model.ticker)) {
        // Drawn only when there is at least one suggestion, and not when the sole suggestion
        // already equals the typed ticker.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .background(C.panel, RoundedCornerShape(8.dp))
                .border(1.dp, C.line, RoundedCornerShape(8.dp))
        ) {
            suggestions.forEach { s ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The ticker is set before go runs, so the load uses the tapped symbol
                            // and not the partial text.
                            model.ticker = s.s
                            go(focusManager, model)
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // A fixed 92 dp width lines up the name column across rows whatever the symbol
                    // length.
                    Text(
                        s.s,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold, color = C.text,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.width(92.dp)
                    )
                    // A missing name shows as empty text; weight(1f) gives the name the leftover
                    // width, and maxLines = 1 keeps each row one line high.
                    Text(
                        s.n.orEmpty(), color = C.muted, fontSize = 12.sp, maxLines = 1,
                        modifier = Modifier.weight(1f)
                    )
                    // Sits at the end of the row after the weighted name column.
                    Text(Markets.kindLabel(s), color = C.muted, fontSize = 10.sp)
                }
            }
        }
    }
    }
}

/*
 * Draws the chart screen's timeframe picker and status line from ChartViewModel state. Neither
 * function keeps state of its own: each reads model fields when recomposed and sends taps to
 * model.selectTf or model.selectSession. Whether session chips appear depends on Markets.marketOf
 * finding a market for the ticker.
 */

@Composable
private fun TfRow(model: ChartViewModel) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A chip shows as selected when its value equals model.tf, so none is selected if model.tf
        // is not in Markets.TFS.
        Markets.TFS.forEach { tf ->
            Chip(tf, model.tf == tf) { model.selectTf(tf) }
        }
        val market = Markets.marketOf(model.ticker)
        Spacer(Modifier.width(6.dp))
        if (market == null) {
            // Session chips; indices only trade regular hours, so extended is disabled for them
            val isIndex = Markets.isIndex(model.ticker)
            Chip("R", model.session == "regular") { model.selectSession("regular") }
            Chip("E", model.session == "extended", enabled = !isIndex) { model.selectSession("extended") }
            if (isIndex) Muted(" Index: regular hours only", size = 11)
        } else {
            Muted(" " + (Markets.MARKET_NOTE[market] ?: ""), size = 11)
        }
    }
}

@Composable
private fun StatusRow(model: ChartViewModel) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (model.live?.status == "LIVE") Pill("LIVE")
        // weight(1f) gives the status the leftover width on one line, so the regen note stays at
        // the row's end.
        Text(model.status,
            color = if (model.statusBad) C.down else C.muted,
            fontSize = 12.sp, modifier = Modifier.weight(1f), maxLines = 1)
        if (model.regenNote.isNotEmpty()) {
            Text(model.regenNote, color = C.warn, fontSize = 11.sp, maxLines = 1)
        }
    }
    // The badge goes below the Row, and only when a snapshot exists and Fmt.marketBadge returns
    // text.
    model.snap?.let { snap ->
        Fmt.marketBadge(snap)?.let {
            Text(it, color = C.warn, fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 12.dp))
        }
    }
}

/*
 * Builds the chart card: a toolbar row, the candle canvas and two caption lines. ChartCard reads
 * bars, the closed count, the live quote and the time-zone choice from the ChartViewModel, and
 * packs them into one ChartInput for CandleChart. CandleChart's callbacks write the visible range
 * and price stretch back into the model, so the toolbar buttons, the canvas and the export all
 * work on the same window. When the model has no range yet, each of them falls back to the default
 * window. Export renders that window into an image through the server, and then saves or shares
 * it, reporting the outcome in a one-line message.
 */

// ─── Chart card: toolbar, gesture hints, the chart itself ───

@Composable
private fun ChartCard(
    snapshot: Snapshot,
    model: ChartViewModel,
    api: ApiClient,
    shown: (String) -> Boolean,
    phone: Boolean,
    chartHeight: Float,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val menuOpen = remember { mutableStateOf(false) }
    // An empty message hides the toolbar text. Nothing here resets it, so the last message stays
    // while the card is composed.
    val snack = remember { mutableStateOf("") }

    // Display bars plus the live forming bar, if any; one ChartInput feeds the canvas.
    val bars = model.displayBars()
    // A quote counts as live only when its status is exactly "LIVE". Any other status means no
    // live price and no extra bar are passed on.
    val live = model.live?.takeIf { it.status == "LIVE" }
    // "ET" and "UTC" map to fixed zones. Any other value falls back to the device's own zone.
    val tz = when (model.tz) { "ET" -> ZoneId.of("America/New_York"); "UTC" -> ZoneId.of("UTC"); else -> ZoneId.systemDefault() }
    val closed = model.closedCount()
    // Marks a forming bar past the closed ones. This needs a LIVE quote, more display bars than
    // closed bars, and a bar on the quote or the snapshot. For example, 120 bars with 119 closed
    // gives true, while 119 and 119 gives false.
    val liveExtra = live != null &&
        bars.size > closed &&
        (live.bar != null || snapshot.formingBar != null)
    val input = ChartInput(snapshot, bars, closed, liveExtra, live?.price, shown, phone, tz)
    // Default visible window, used when the model has no range yet.
    fun defaultRange(): Range = ChartMath.initialRange(
        closed - 1, bars.size - 1, Markets.defaultBars(snapshot.timeframe), phone,
    )

    // Renders the visible window to a PNG, then saves it to Pictures (save = true) or shares it.
    fun exportPng(save: Boolean) = scope.launch {
        // Exports exactly the window on screen, or the default window if the user has not zoomed
        // or panned.
        // Saving always reports a message, on success or failure. Sharing reports only an error.
        chartCardPngExport(model, ::defaultRange, closed, bars, snapshot, shown, api, save, ctx, snack)
    }
    // The launcher is registered on every composition so the menu can start it. If the permission
    // is granted, the save runs; if it is denied, a message is shown.
    val storageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) exportPng(true) else snack.value = "Storage permission needed to save the image" }

    Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp)) {
        // Toolbar row: zoom out, zoom in, reset, scale label, note and overflow menu.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Both zoom buttons start from the default window when the model has none. They pass
            // the result through clamp with the current bar count, so the stored range stays tied
            // to the loaded data.
            NavBtn("−") { model.range = ChartMath.clamp(ChartMath.zoom(model.range ?: defaultRange(), 1.25, 0.5, bars.size + 30.0), bars.size, 30) }
            NavBtn("+") { model.range = ChartMath.clamp(ChartMath.zoom(model.range ?: defaultRange(), 0.8), bars.size, 30) }
            // Reset clears the range and the stretch together. The next draw then uses the default
            // window at normal scale, and the scale label disappears.
            NavBtn("↺") { model.range = null; model.stretch = 1.0 }
            // Shown only while the price axis is stretched away from 1.0.
            if (model.stretch != 1.0) Muted("scale ×${Fmt.num(model.stretch, 1)}", 10)
            Spacer(Modifier.weight(1f))
            // With fill = false the message may take less than its weight. It is cut to one line
            // so the menu button stays in the row.
            if (snack.value.isNotEmpty()) Text(
                snack.value, color = C.muted, fontSize = 10.sp, maxLines = 1,
                modifier = Modifier.weight(2f, fill = false),
            )
            // Overflow menu: share image, save PNG, share chart link, share web chart link.
            Box {
                IconButton(onClick = { menuOpen.value = true }) {
                    MoreIcon()
                }
                // Visibility follows menuOpen, and every item closes the menu before it acts.
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    DropdownMenuItem(
                        text = { Text("Share image…", color = C.text, fontSize = 14.sp) },
                        onClick = ChartCardPngShareAction(::exportPng, menuOpen),
                    )
                    // Sharing skips the permission check and saving does not.
                    DropdownMenuItem(
                        text = { Text("Save chart as PNG", color = C.text, fontSize = 14.sp) },
                        onClick = ChartCardPngPermissionAction(ctx, storageLauncher, ::exportPng, menuOpen),
                    )
                    DropdownMenuItem(
                        text = { Text("Share chart link", color = C.text, fontSize = 14.sp) },
                        onClick = ChartCardShareTextAction(ctx, api, snapshot, menuOpen),
                    )
                    DropdownMenuItem(
                        text = { Text("Share web chart link", color = C.text, fontSize = 14.sp) },
                        onClick = ChartCardShareWebAction(ctx, api, snapshot, menuOpen),
                    )
                }
            }
        }

        // The chart canvas itself, drawn from the shared ChartInput at the given height.
        Box(Modifier.fillMaxWidth().height(chartHeight.dp).background(C.bg)) {
            // The canvas owns the gestures. Pan and zoom set model.range, dragging the price axis
            // sets model.stretch, and reaching the oldest bars asks the model to load more.
            CandleChart(
                input = input,
                range = model.range,
                stretch = model.stretch,
                onRange = { model.range = it },
                onStretch = { model.stretch = it },
                onNeedOlder = { model.loadOlder() },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Gesture hints.
        Text(
            "Pinch to zoom · drag to pan · long-press for values · drag the price axis to stretch",
            color = C.muted.copy(alpha = 0.7f), fontSize = 10.sp,
            modifier = Modifier.padding(horizontal = 6.dp),
        )
        // Data-source line.
        Text(
            "Data: ${Fmt.dataLabel(snapshot)}.",
            color = C.muted, fontSize = 10.sp,
            modifier = Modifier.padding(horizontal = 6.dp),
        )
    }
}

/**
 * A square 34 dp outlined button with zero content padding, so one glyph sits centred.
 */
@Composable
private fun NavBtn(label: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.size(34.dp),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, C.line),
        contentPadding = PaddingValues(0.dp),
    ) { Text(label, color = C.text, fontSize = 14.sp) }
}

internal fun setMenuOpen(menu: MutableState<Boolean>, open: Boolean) { menu.value = open }

internal fun setNote(note: MutableState<String>, text: String) { note.value = text }

/** Three-dot overflow glyph drawn on a canvas. */
@Composable
private fun MoreIcon() {
    // Three dots are centred across the width at 28 %, 50 % and 72 % of the height, each with a
    // radius of 2.2 px.
    Canvas(modifier = Modifier.size(18.dp)) {
        val r = 2.2f
        listOf(0.28f, 0.5f, 0.72f).forEach {
            drawCircle(C.text, radius = r, center = Offset(size.width * 0.5f, size.height * it))
        }
    }
}

/*
 * Renders one snapshot as a compact card: a header row that always shows direction, price, percent
 * change, readiness and confidence, with an optional expanded section below it. Whether the
 * section is expanded comes from the view model's dirOpen. Both the arrow and the confidence text
 * toggle it by calling setDir with the opposite value. The menu box only forwards taps to the
 * caller's onDrawer callback.
 */

// Card that shows the trade direction, the price, the change, the confidence and, when
// expanded, the reasons and the headline.
@Composable
private fun DirectionBlock(snap: Snapshot, model: ChartViewModel, onDrawer: () -> Unit) {
    val plan = snap.tradePlan
    // Readiness is decided by Plain.ready from the plan alone, and it only picks the READY or WAIT
    // pill further down.
    val ready = Plain.ready(plan)
    val price = snap.price
    val direction = snap.direction

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .background(C.card, RoundedCornerShape(10.dp))
            .border(1.dp, C.line, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // direction / headline toggle
            Text(
                if (model.dirOpen) "▾" else "▸",
                color = C.muted,
                modifier = Modifier.clickable { model.setDir(!model.dirOpen) },
            )
            // A null direction falls back to the NEUTRAL label.
            Pill(direction ?: "NEUTRAL")

            // The live price is used only when the live feed's status is exactly "LIVE".
            // Otherwise, or when there is no live value, the last close from snap.price is shown.
            // Both can be null, and then Fmt.price receives null.
            val livePrice = model.live?.takeIf { it.status == "LIVE" }?.price
            val shown = livePrice ?: price?.lastClose
            Text(
                Fmt.price(shown, snap),
                color = C.text, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            )
            price?.changePct?.let { p ->
                val sign = if (p >= 0) "+" else ""
                Text(
                    "$sign${Fmt.num(p)}%",
                    color = if (p >= 0) C.up else C.down,
                    fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                )
            }
            Pill(if (ready) "READY" else "WAIT")

            // Reads as "72/100" for a confidence of 72, or "n/a" when it is null. weight(1f) lets
            // this text take the row's leftover width, which pushes the menu box to the row's end.
            Text(
                "conf ${snap.confidence?.let { "$it/100" } ?: "n/a"}",
                color = C.muted, fontSize = 11.sp,
                modifier = Modifier.weight(1f).clickable { model.setDir(!model.dirOpen) },
                maxLines = 1,
            )

            // menu button -> drawer
            Box(
                Modifier
                    .size(34.dp)
                    .border(1.dp, C.line, RoundedCornerShape(6.dp))
                    .clickable(onClick = onDrawer),
                contentAlignment = Alignment.Center,
            ) {
                // "Indicators" is the icon's content description, for accessibility services.
                Icon(Icons.Filled.Menu, "Indicators", tint = C.accent, modifier = Modifier.size(20.dp))
            }
        }

        if (model.dirOpen) {
            // Each plan reason is mapped through GlossaryReasonPlain and the results are joined with ";
            // ", so two reasons A and B become "A; B".
            val reasons = plan?.reasons?.joinToString("; ", transform = GlossaryReasonPlain()).orEmpty()
            // With no plan or no reasons the joined string is empty, and the warning line is
            // skipped.
            if (reasons.isNotEmpty()) {
                Text(reasons, color = C.warn, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
            // The headline appears only when both text and its headline are present, and it is
            // capped at two lines.
            snap.text?.headline?.let {
                Text(it, color = C.muted, fontSize = 11.sp, maxLines = 2)
            }
        }
    }
}

/** Indicator drawer: search, bulk toggles and grouped indicator checkboxes. */
@Composable
fun IndicatorDrawer(
    s: Snapshot?, shown: (String) -> Boolean, onToggle: (String, Boolean) -> Unit,
    onAllOff: () -> Unit, onDefaults: () -> Unit, onClose: () -> Unit,
) {
    // The search query lives only while the drawer is composed, so it starts empty each time the
    // sheet opens.
    var q by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Indicators", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            Text("×", color = C.muted, fontSize = 22.sp,
                modifier = Modifier.clickable(onClick = onClose).padding(horizontal = 8.dp))
        }
        BasicTextField(q, { q = it }, singleLine = true,
            textStyle = TextStyle(color = C.text, fontSize = 14.sp),
            cursorBrush = SolidColor(C.accent),
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
                .background(C.field, RoundedCornerShape(6.dp))
                .border(1.dp, C.line, RoundedCornerShape(6.dp)).padding(8.dp),
            decorationBox = { inner -> Box { if (q.isEmpty()) Muted("Search indicators"); inner() } })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("All off", false, onClick = onAllOff)
            Chip("Defaults", false, onClick = onDefaults)
        }
        Spacer(Modifier.height(6.dp))
        // The drawer needs a snapshot to list indicators; without one it only shows a hint.
        if (s != null) {
            val entries = Roles.entries(s)
            // Group order follows the first element of each DRAWER_GROUPS pair, with "Other"
            // appended last. An entry whose groupOf result is in none of these is never listed.
            val groups = Roles.DRAWER_GROUPS.map { it.first } + "Other"
            // Groups left with no entries matching the query are dropped, so no empty headers
            // show. Each group filters the full entry list again.
            val grouped = groups.mapNotNull { g ->
                val rows = entries.filter { Roles.groupOf(it.role) == g && Roles.matches(it.role, q) }
                if (rows.isEmpty()) null else g to rows
            }
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for ((g, rows) in grouped) {
                    Text(
                        g.uppercase(), color = C.muted, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                    )
                    rows.forEach { e ->
                        val checked = shown(e.role)
                        Row(Modifier.fillMaxWidth()
                            .clickable { onToggle(e.role, !checked) }
                            .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked, { onToggle(e.role, it) }, modifier = Modifier.size(28.dp))
                            Box(Modifier.size(10.dp).background(roleColor(e.role), RoundedCornerShape(2.dp)))
                            Spacer(Modifier.width(8.dp))
                            // A positive count is appended to the label, so a count of 3 shows
                            // "(3)" after it; zero shows the bare label.
                            Text(
                                Roles.label(e.role) + if (e.count > 0) " (${e.count})" else "",
                                color = C.text, fontSize = 13.sp,
                            )
                        }
                    }
                }
            }
        } else {
            Muted("Generate a chart first.")
        }
    }
}
