package com.daltelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.Prefs
import com.daltelix.app.domain.Markets
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect

// Watchlist + recent + settings screens.

@Composable
private fun TopBar(title: String, onBack: () -> Unit) {
  Row(
    Modifier.fillMaxWidth().background(C.panel).statusBarsPadding().padding(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = C.text) }
    Logo(26.dp)
    Spacer(Modifier.weight(1f))
    Text(title, color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(end = 12.dp))
  }
}

@Composable
fun WatchlistScreen(vm: ChartViewModel, onOpen: (String) -> Unit, onBack: () -> Unit) {
  Column(Modifier.fillMaxSize().background(C.bg)) {
    TopBar("Watchlist", onBack)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
      Text("Watchlist", color = C.text, fontWeight = FontWeight.Bold, fontSize = 16.sp)
      if (vm.watchlist.isEmpty()) Muted("Empty - tap the star next to the logo on a chart to add its symbol.")
      // Watchlist rows get a remove button that calls toggleWatch, which drops the symbol because
      // it is already in the list.
      vm.watchlist.forEach { s -> SymbolRowItem(s, vm, onOpen, removable = true) }
      Spacer(Modifier.height(16.dp))
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Recent", color = C.text, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
        if (vm.recent.isNotEmpty()) {
          Text("Clear", color = C.accent, fontSize = 13.sp,
            modifier = Modifier.clickable { vm.clearRecent() }.padding(6.dp))
        }
      }
      if (vm.recent.isEmpty()) Muted("Symbols you open appear here.")
      vm.recent.forEach { s -> SymbolRowItem(s, vm, onOpen, removable = false) }
    }
  }
}

@Composable
private fun SymbolRowItem(t: String, vm: ChartViewModel, onOpen: (String) -> Unit, removable: Boolean) {
  val name = vm.symbols.firstOrNull { it.s == t }?.n
  Row(
    Modifier.fillMaxWidth().padding(vertical = 3.dp).background(C.card, RoundedCornerShape(8.dp))
      .clickable { onOpen(t) }.padding(horizontal = 12.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Text(t, color = C.text, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
      // A symbol not found in vm.symbols and with no known market yields an empty list; a single
      // space keeps the second line so every row has the same height.
      Muted(listOfNotNull(name, Markets.marketOf(t)?.let { Markets.MARKET_NOTE[it] }).joinToString(" · ").ifEmpty { " " }, size = 11)
    }
    if (removable) {
      IconButton(onClick = { vm.toggleWatch(t) }) { Icon(Icons.Filled.Close, contentDescription = "Remove $t", tint = C.muted) }
    } else {
      // Recent rows show a star toggle instead of a remove button, since removing from recent is
      // only done through Clear.
      val on = vm.watchlist.contains(t)
      Text(if (on) "★" else "☆", color = if (on) C.warn else C.muted, fontSize = 18.sp,
        modifier = Modifier.clickable { vm.toggleWatch(t) }.padding(8.dp))
    }
  }
}

@Composable
fun SettingsScreen(vm: ChartViewModel, api: ApiClient, onBack: () -> Unit, onLoggedOut: () -> Unit) {
  val scope = rememberCoroutineScope()
  // Under 640 dp wide is treated as a phone and only changes the wording of the empty-indicator
  // message.
  val phone = LocalConfiguration.current.screenWidthDp < 640
  var prefs by remember { mutableStateOf<Prefs?>(null) }

  // chart defaults - pre-filled from the server's prefs
  var dTicker by remember { mutableStateOf("") }
  var dTf by remember { mutableStateOf("1D") }
  var dSession by remember { mutableStateOf("regular") }
  var dTz by remember { mutableStateOf("local") }
  var dAuto by remember { mutableStateOf(true) }
  var msg by remember { mutableStateOf("") }

  // password change
  var cur by remember { mutableStateOf("") }
  var new1 by remember { mutableStateOf("") }
  var new2 by remember { mutableStateOf("") }
  var pwMsg by remember { mutableStateOf("") }
  var pwOk by remember { mutableStateOf(false) }

  // Runs once per entry into the screen. On a failed fetch the fields keep their built-in
  // defaults, and a later Save then writes those defaults to the server.
  LaunchedEffect(Unit) {
    api.prefs().getOrNull()?.let {
      prefs = it.prefs
      dTicker = it.prefs?.ticker ?: ""
      dTf = it.prefs?.timeframe ?: "1D"
      dSession = it.prefs?.session ?: "regular"
      dTz = it.prefs?.tz ?: "local"
      // Missing autoRefresh counts as on; only an explicit false turns the switch off, matching
      // the default of true above.
      dAuto = it.prefs?.autoRefresh != false
    }
  }

  // imePadding on the outer column lifts the scrolling form above the keyboard so the password
  // fields stay reachable.
  Column(Modifier.fillMaxSize().background(C.bg).imePadding()) {
    TopBar("Settings", onBack)
    // Padding comes before widthIn so the 640 dp cap applies to the content inside the padding.
    Column(
      Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)
        .widthIn(max = 640.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      Section("Account") {
        KV("Signed in as", vm.username ?: "-")
        KV("Role", vm.role ?: "-")
      }

      Section("Chart defaults (saved on the server, used on a new device)") {
        OutlinedTextField(value = dTicker, onValueChange = { dTicker = it }, singleLine = true,
          label = { Text("Default symbol") }, modifier = Modifier.fillMaxWidth())
        Muted("Timeframe", size = 12)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
          Markets.TFS.forEach { t -> Chip(t, active = dTf == t) { dTf = t } }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          Muted("Session ", size = 12)
          Chip("Regular", active = dSession == "regular") { dSession = "regular" }
          Chip("Extended", active = dSession == "extended") { dSession = "extended" }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          Muted("Chart time ", size = 12)
          // "local" is stored as the value but shown as "Device"; ET and UTC are stored and shown
          // as is.
          listOf("local", "ET", "UTC").forEach { v ->
            Chip(if (v == "local") "Device" else v, active = dTz == v) { dTz = v }
          }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text("Live candle + auto refresh", color = C.text, fontSize = 13.sp,
            modifier = Modifier.weight(1f))
          Switch(checked = dAuto, onCheckedChange = { dAuto = it })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          Button(
            onClick = {
              val patch: JsonObject = buildJsonObject {
                // An empty ticker is left out of the patch rather than sent as "", so clearing the
                // field does not blank a ticker already stored on the server.
                if (dTicker.isNotEmpty()) put("ticker", dTicker)
                put("timeframe", dTf); put("session", dSession); put("tz", dTz)
                put("auto_refresh", dAuto)
              }
              scope.launch {
                // The patch carries every chart field but ticker on each save, so the server's
                // timeframe, session, tz and auto_refresh are overwritten even if untouched;
                // reload afterwards lets the chart pick up the new defaults.
                api.setPrefs(patch).onSuccess {
                  msg = "Saved."
                  vm.reload()
                }.onFailure { msg = it.message ?: "Save failed" }
              }
            },
            colors = ButtonDefaults.buttonColors(containerColor = C.up, contentColor = C.bg),
          ) { Text("Save") }
          OutlinedButton(
            onClick = {
              val code = vm.pineDraft
              if (code.isBlank()) msg = if (phone) "No Pine indicator yet - generate one" +
                " from a chart on desktop (or clear a failed compile) first." else
                "No indicator yet - generate one first (or clear a failed compile)."
              else scope.launch {
                // Sends only pine_draft, so the chart defaults on the server are untouched; both
                // outcomes land in the shared msg line under the defaults section.
                msg = api.setPrefs(buildJsonObject { put("pine_draft", code) }).fold(
                  { "Indicator saved to your account - attach it from your TradingView charts." },
                  { it.message ?: "Save failed" },
                )
              }
            },
          ) { Text("Save Pine indicator") }
        }
        // Colour depends on the message prefix: only "Saved." and the "Indicator saved..." text
        // start with "Saved" or "Indicator", so any server error text shows in the down colour
        // unless it happens to begin with one of those words.
        if (msg.isNotEmpty()) Text(msg, color = if (msg.startsWith("Saved") || msg.startsWith("Indicator")) C.up else C.down, fontSize = 12.sp)
      }

      Section("Change password") {
        OutlinedTextField(value = cur, onValueChange = { cur = it }, singleLine = true,
          visualTransformation = PasswordVisualTransformation(),
          label = { Text("Current password") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = new1, onValueChange = { new1 = it }, singleLine = true,
          visualTransformation = PasswordVisualTransformation(),
          label = { Text("New password") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = new2, onValueChange = { new2 = it }, singleLine = true,
          visualTransformation = PasswordVisualTransformation(),
          label = { Text("Confirm new password") }, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
          scope.launch {
            // Both new entries are passed through as typed; matching them is left to
            // changePassword. The fields are cleared only on success so a failed attempt can be
            // corrected.
            api.changePassword(cur, new1, new2).fold(
              { cur = ""; new1 = ""; new2 = ""; pwOk = true; pwMsg = "Password changed." },
              { pwOk = false; pwMsg = it.message ?: "Failed" },
            )
          }
        }) { Text("Change password") }
        if (pwMsg.isNotEmpty()) Text(pwMsg, color = if (pwOk) C.up else C.down, fontSize = 12.sp)
      }

      Section("Session") {
        // onLoggedOut runs after logout returns whatever its result, so the user leaves this
        // screen even if the server call failed.
        Button(onClick = {
          scope.launch { api.logout(); onLoggedOut() }
        }, colors = ButtonDefaults.buttonColors(containerColor = C.down)) { Text("Log out") }
      }

      Muted("DalteLix 1.0.0 · analysis only - no orders, no broker, no alerts, not financial advice.", size = 11)
    }
  }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
  Column(
    Modifier.fillMaxWidth().background(C.card, RoundedCornerShape(10.dp)).padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Text(title, color = C.text, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    content()
  }
}
