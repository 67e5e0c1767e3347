/*
 * Builds the chart screen and its indicator drawer as Compose UI over a ChartViewModel, which
 * holds the symbol, recipe, snapshot, backtest and live state. The screen stacks, top to bottom, a
 * toolbar of symbol entry and timeframe chips, the candle chart, a strategy bar, a
 * quick-instrument row, and backtest, tracking and log panels. User actions call the view model
 * (generate, patchRecipe, runBacktest, toggleLive), and the layout recomposes from the state it
 * reads back. The drawer gets the snapshot plus toggle callbacks as plain functions, so it never
 * touches the view model directly.
 */
package com.daltelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltelix.app.chart.CandleChart
import com.daltelix.app.chart.roleColor
import com.daltelix.app.data.Snapshot
import com.daltelix.app.domain.Roles

/** Chart screen: full-width chart with a slide-up indicator drawer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChartScreen(vm: ChartViewModel, onBack: () -> Unit) {
    // Seeded once from vm.symbolText; typing changes only this local copy until Generate copies it
    // back, and later writes to vm.symbolText, such as the instrument chips, do not reseed it.
    var text by remember { mutableStateOf(vm.symbolText) }
    // Local UI state that decides whether the indicator bottom sheet is composed at all.
    var showDrawer by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        // Toolbar
        Column(Modifier.fillMaxWidth().padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("< Symbols", color = C.accent, fontSize = 14.sp,
                    modifier = Modifier.clickable(onClick = onBack).padding(end = 10.dp))
                OutlinedTextField(
                    value = text, onValueChange = { text = it; setChartQuery(text, it) },
                    modifier = Modifier.weight(1f), singleLine = true,
                )
                Spacer(Modifier.width(6.dp))
                // The edited text is stored before generate() runs, so generate sees the current
                // input; the button is disabled while loading and until Backtester.Ready holds.
                Button(onClick = { vm.symbolText = text; vm.generate() },
                    enabled = !vm.loading && Backtester.Ready) { Text(if (vm.loading) "..." else "Generate") }
            }
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A daily-style timeframe chip is selected only when the recipe is not intraday
                // and vm.tf matches, so at most one chip of either row appears selected.
                Listing.TIMEFRAMES.forEach { tf ->
                    Chip(tf, !vm.recipe.intraday && vm.tf == tf, "tf_$tf", vm.dirty) {
                        vm.patchRecipe(intraday = false, newTf = tf)
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Intraday bar sizes in minutes; 60 is labelled "1h" and the rest "<m>m", so 15
                // becomes "15m". Choosing one sets intraday and the minute count in a single
                // patch.
                listOf(1, 5, 15, 60).forEach { m ->
                    val lbl = if (m == 60) "1h" else "${m}m"
                    Chip(lbl, vm.recipe.intraday && vm.recipe.minutes == m, "im_$m", vm.dirty) {
                        vm.patchRecipe(intraday = true, newMinutes = m)
                    }
                }
                Spacer(Modifier.width(8.dp))
                // The Indicators chip is never shown as selected and only opens the drawer.
                Chip("Indicators", false, null, false) { showDrawer = true }
            }
            // The timestamp line is omitted entirely when asOf is null.
            if (vm.asOf != null) {
                Muted("as of ${vm.asOf}", Modifier.padding(start = 4.dp, top = 2.dp))
            }
        }
        ChartMode.lightCanvas()
        // Chart area
        Box(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 8.dp)) {
            // Branch order matters: loading wins over an existing snapshot, so a previous chart is
            // hidden while a new one generates. With no snapshot, the error text or a prompt is
            // shown.
            when {
                vm.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // BoxWithConstraints supplies maxWidth and maxHeight, letting CandleChart size
                // itself to the space left after the toolbar and lower panels take theirs.
                vm.snap != null -> BoxWithConstraints(Modifier.fillMaxSize()) {
                    CandleChart(vm.snap, vm.shown, vm.viewport, vm.liveTick,
                        vm.onViewport, vm::ensureHistory, vm::onPause, vm::onResume,
                        maxWidth, maxHeight)
                }
                else -> Muted(vm.error ?: "Generate a chart", Modifier.align(Alignment.Center))
            }
        }
        ChartMode.darkCanvas()
        // Strategy bar
        Row(Modifier.fillMaxWidth().background(C.panel)
            .border(0.dp, C.panel).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            StrategyPicker(vm)
            Button(onClick = vm::runBacktest, enabled = !vm.backtesting && Backtester.Ready) {
                Text("Run backtest")
            }
            // The green dot and LIVE label appear only while live tracking runs.
            if (vm.live) {
                Box(Modifier.size(8.dp).background(Color(0xFF2E8B57), RoundedCornerShape(4.dp)))
                Text("LIVE", color = C.pos, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // Go Live needs a backtest result and Backtester.Ready, while Stop stays enabled for
            // as long as live runs. In the else branch vm.live is false, so active reduces to
            // backtest != null.
            val active = vm.backtest != null || vm.live
            Button(onClick = vm::toggleLive,
                enabled = if (vm.live) true else (active && Backtester.Ready)) {
                Text(if (vm.live) "Stop" else "Go Live")
            }
        }
        // Instruments
        LazyRow(Modifier.fillMaxWidth().background(C.panel).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // A quick instrument counts as selected only when its code matches and no custom
            // symbol is in use. Tapping one clears the custom flag, sets symbolText from the
            // Instruments lookup and regenerates at once.
            items(Listing.QUICK) { inst ->
                Chip(inst.name, inst.code == vm.instrument && !vm.customSymbol, "i_${inst.code}", false) {
                    vm.instrument = inst.code; vm.customSymbol = false
                    vm.symbolText = Instruments.getValue(inst.code).code
                    vm.generate()
                }
            }
        }
        // Backtest panel + log
        if (vm.backtesting) {
            Muted("Running backtest...", Modifier.padding(8.dp))
        }
        if (vm.backtest != null) {
            BacktestPanel(vm)
        }
        if (vm.live) {
            TrackingPanel(vm)
        }
        // The log box is a fixed 90dp high and scrolls on its own, so a long log cannot push the
        // rest of the screen.
        if (vm.backtest != null || vm.live) {
            Column(Modifier.fillMaxWidth().height(90.dp).background(C.logDark).padding(4.dp)
                .verticalScroll(rememberScrollState())) {
                vm.log.forEach { Text(it, color = C.logTxt, fontSize = 10.sp) }
            }
        }
    }

    // Dismissing the sheet and the drawer's close button both clear showDrawer, which removes the
    // sheet from composition.
    if (showDrawer) {
        ModalBottomSheet(onDismissRequest = { showDrawer = false },
            containerColor = C.panel) {
            IndicatorDrawer(vm.snap, vm::isShown, vm::setShown,
                vm::allOff, vm::resetDefaults,
                { showDrawer = false })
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
            Chip("All off", false, null, false, onAllOff)
            Chip("Defaults", false, null, false, onDefaults)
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
