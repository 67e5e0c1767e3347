/*
 * Builds the chart card: a toolbar row, the candle canvas and two caption lines. ChartCard reads
 * bars, the closed count, the live quote and the time-zone choice from the ChartViewModel, and
 * packs them into one ChartInput for CandleChart. CandleChart's callbacks write the visible range
 * and price stretch back into the model, so the toolbar buttons, the canvas and the export all
 * work on the same window. When the model has no range yet, each of them falls back to the default
 * window. Export renders that window into an image, may overlay a mini card on it, and then saves
 * or shares it on the IO dispatcher, reporting the outcome in a one-line message.
 */
package com.daltelix.app.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltelix.app.chart.CandleChart
import com.daltelix.app.chart.ChartInput
import com.daltelix.app.chart.ChartMath
import com.daltelix.app.chart.Range
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.Snapshot
import com.daltelix.app.domain.Fmt
import com.daltelix.app.domain.Markets

import java.time.ZoneId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

    // Renders the visible window to a PNG, then saves it to Downloads (save = true) or shares it.
    fun doSavePng(save: Boolean) = scope.launch {
        // Without a session or profile, the card shows "—" in place of the name and the other
        // profile fields.
        val p = model.session?.profile
        // Exports exactly the window on screen, or the default window if the user has not zoomed
        // or panned.
        val r = model.range ?: defaultRange()
        val chart = ChartRender.renderRows(
            bars, r.start, r.bars, closed, snapshot, shown, scale = 4,
        )
        val mini = PnlCard.renderMini(
            api.baseUrl, p?.name ?: "—", p?.tadawul ?: "—", snapshot.periodMidnight, snapshot.price, p?.wkn ?: "—",
            "Closed candles only (midnight data)", Fmt.dataLabel(snapshot),
        )
        // When renderMini returns null, the chart is exported without an overlay.
        val out = if (mini != null) ChartRender.overlayMini(chart, mini) else chart
        // Each run of characters outside letters, digits, "_" and "-" becomes one underscore. For
        // example, symbol "BRK.B" with timeframe "1D" gives "BRK_B_1D_chart.png".
        val name = "${snapshot.symbol}_${snapshot.timeframe}".replace(Regex("[^A-Za-z0-9_-]+"), "_") + "_chart.png"
        // File and share work runs off the main thread. The result is read as an error message,
        // with null meaning success.
        val err = withContext(Dispatchers.IO) {
            if (save) PnlCard.saveToDownloads(ctx, out, name) else PnlCard.shareImage(ctx, out)
        }
        // Saving always reports a message, on success or failure. Sharing reports only an error.
        if (save) snack.value = err ?: "Saved the current window as a sharp PNG."
        else if (err != null) snack.value = err
    }
    // The launcher is registered on every composition so the menu can start it. If the permission
    // is granted, the save runs; if it is denied, a message is shown.
    val storageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) doSavePng(true) else snack.value = "Storage permission needed to save the image" }

    Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp)) {
        // Toolbar row: zoom out, zoom in, reset, scale label, note and overflow menu.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Both zoom buttons start from the default window when the model has none. They pass
            // the result through clamp with the current bar count, so the stored range stays tied
            // to the loaded data.
            NavBtn("−") { model.range = ChartMath.clamp(ChartMath.zoom(model.range ?: defaultRange(), 1.25, 0.5, bars.size + 30), bars.size, 30) }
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
            // Overflow menu: share image, save PNG, copy summary, share summary.
            Box {
                IconButton(onClick = { menuOpen.value = true }) {
                    MoreIcon()
                }
                // Visibility follows menuOpen, and every item closes the menu before it acts.
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    DropdownMenuItem(
                        text = { Text("Share image…", color = C.text, fontSize = 14.sp) },
                        onClick = {
                            menuOpen.value = false
                            doSavePng(false)
                        },
                    )
                    // Sharing skips the permission check and saving does not. Only saving writes
                    // to Downloads.
                    DropdownMenuItem(
                        text = { Text("Save chart as PNG", color = C.text, fontSize = 14.sp) },
                        onClick = {
                            menuOpen.value = false
                            // Before Android Q writing to Downloads needs the storage permission.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                                ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED
                            ) storageLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            else doSavePng(true)
                        },
                    )
                    // The same summary text feeds both copy and share, so the two always match.
                    DropdownMenuItem(
                        text = { Text("Copy summary", color = C.text, fontSize = 14.sp) },
                        onClick = {
                            menuOpen.value = false
                            val txt = PnlCard.summaryText(api, snapshot)
                            (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                .setPrimaryClip(ClipData.newPlainText("ChartIQ summary", txt))
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("Share…", color = C.text, fontSize = 14.sp) },
                        onClick = {
                            menuOpen.value = false
                            val txt = PnlCard.summaryText(api, snapshot)
                            val send = Intent(Intent.ACTION_SEND).apply {
                                // Plain text goes through the system chooser rather than a fixed
                                // target app.
                                type = "text/plain"; putExtra(Intent.EXTRA_TEXT, txt)
                            }
                            ctx.startActivity(Intent.createChooser(send, "Share snapshot"))
                        },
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
                priceScale = model.stretch,
                onRangeChange = { model.range = it },
                onStretch = { model.stretch = it },
                onLoadOlder = { model.loadOlder() },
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
        border = BorderStroke(1.dp, C.border),
        contentPadding = PaddingValues(0.dp),
    ) { Text(label, color = C.text, fontSize = 14.sp) }
}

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
