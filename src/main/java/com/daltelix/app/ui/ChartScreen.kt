/*
 * Builds the main chart screen as a modal drawer wrapped around a column with a fixed header and a
 * scrolling body. Everything shown is read from the view model. The screen only sends back
 * visibility changes, sign-out and drawer opening. A screen narrower than 640 dp counts as a
 * phone, and that flag both filters the roles the chart receives and sets the chart height. When
 * no snapshot is loaded and nothing is busy, a placeholder shows the status message if it is
 * flagged bad, otherwise a search prompt.
 */
package com.daltelix.app.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.Snapshot
import com.daltelix.app.domain.Roles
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
        onDispose { life.removeObserver(obs) }
    }
    // Binds the current role choices and phone flag, so ChartCard receives it as a function
    // reference and passes only a role string.
    fun shown(r: String) = Roles.shown(r, vm.roleChoices, phone)

    // Gestures work only while the drawer is open, so it can be swiped shut but opens only through
    // the callback given to DirectionBlock.
    ModalNavigationDrawer(drawerState = drawer, gesturesEnabled = drawer.isOpen,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = C.panel, modifier = Modifier.width(300.dp)) {
                // getValue throws if vm.role has no entry in LABELS.
                Text(Roles.LABELS.getValue(vm.role), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // A missing snapshot or plan becomes "none", which also picks the faint chip
                // colour.
                val plan = vm.snap?.plan ?: "none"
                Row(Modifier.padding(top = 4.dp)) { Chip(Plan.tierName(plan), if (plan == "none") C.faint else C.accent) }
                val dels = vm.me?.deliveries ?: emptyList()
                // For example, ["email", "push"] shows "Alerts: Email + Push", and an empty or
                // null list shows "Alerts: Off".
                Muted(if (dels.isEmpty()) "Alerts: Off" else "Alerts: " + dels.joinToString(" + ") { it.replaceFirstChar { c -> c.uppercase() } }, Modifier.padding(top = 4.dp, bottom = 6.dp))
                Muted("Account: " + (vm.who ?: "—"), Modifier.padding(top = 8.dp))
                if (vm.hasToken) Btn("Sign out") { scope.launch { vm.signOut() } }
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
                    DirectionBlock(snap, vm) { scope.launch { drawer.open() } }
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
