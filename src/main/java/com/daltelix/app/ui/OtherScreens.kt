/*
 * Composable screens for the watchlist with recently opened symbols, and for settings.
 * WatchlistScreen reads the view model's watchlist and recent lists and draws every entry through
 * SymbolRowItem, which either opens the symbol or toggles its watch state on the view model.
 * SettingsScreen keeps its form values in remembered MutableState holders and fills them once from
 * the server's prefs. It hands those holders, together with a coroutine scope, the ApiClient and
 * the view model, to handler and action objects that run on input or button presses. The internal
 * functions at the end only read or assign a MutableState's value.
 */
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
import androidx.compose.runtime.MutableState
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect

// Watchlist + recent + settings screens.

@Composable
private fun TopBar(title: String, onBack: () -> Unit) {
  // Children go left to right as back button, logo, a weighted spacer and the title, so the title
  // always sits at the right edge.
  Row(
    Modifier.fillMaxWidth().background(C.panel).statusBarsPadding().padding(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = C.text) }
    Logo(26.dp)
    // Weight 1f takes all leftover width, pushing the title against the end padding.
    Spacer(Modifier.weight(1f))
    Text(title, color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(end = 12.dp))
  }
}

/**
 * Both lists are plain forEach loops inside one scrolling Column, so every row is composed at
 * once. The lists are read during composition, so a change to vm.watchlist or vm.recent redraws
 * them only if they are observable state.
 */
@Composable
fun WatchlistScreen(vm: ChartViewModel, onOpen: (String) -> Unit, onBack: () -> Unit) {
  Column(Modifier.fillMaxSize().background(C.bg)) {
    TopBar("Watchlist", onBack)
    // verticalScroll comes before padding, so the 12 dp padding is inside the scrolled content and
    // moves with it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
      Text("Watchlist", color = C.text, fontWeight = FontWeight.Bold, fontSize = 16.sp)
      // On an empty list the hint is shown and the forEach below draws nothing.
      if (vm.watchlist.isEmpty()) Muted("Empty - tap the star next to the logo on a chart to add its symbol.")
      vm.watchlist.forEach { s -> SymbolRowItem(s, vm, onOpen, removable = true) }
      Spacer(Modifier.height(16.dp))
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Recent", color = C.text, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
        // The Clear link only appears when there is something to clear.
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

/**
 * Watchlist rows pass removable = true and get a close button. Recent rows get a star that shows
 * and toggles membership in the watchlist. In both cases a tap elsewhere on the card calls onOpen
 * with the symbol.
 */
@Composable
private fun SymbolRowItem(t: String, vm: ChartViewModel, onOpen: (String) -> Unit, removable: Boolean) {
  // First entry whose s equals the row's symbol; null when the symbol is not in vm.symbols.
  val name = vm.symbols.firstOrNull { it.s == t }?.n
  // The outer vertical padding comes before the background, so it leaves a gap between cards.
  // clickable sits before the inner padding, so the whole card, padding included, responds to a
  // tap.
  Row(
    Modifier.fillMaxWidth().padding(vertical = 3.dp).background(C.card, RoundedCornerShape(8.dp))
      .clickable { onOpen(t) }.padding(horizontal = 12.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Text(t, color = C.text, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
      // listOfNotNull drops a missing name or market note. With name "Foo" and note "Bar" the text
      // is "Foo · Bar"; with only one, no separator appears. With neither, the empty join becomes
      // a single space.
      Muted(listOfNotNull(name, Markets.marketOf(t)?.let { Markets.MARKET_NOTE[it] }).joinToString(" · ").ifEmpty { " " }, size = 11)
    }
    // Both branches call the same toggleWatch, so removing from the list and un-starring act
    // alike.
    if (removable) {
      IconButton(onClick = { vm.toggleWatch(t) }) { Icon(Icons.Filled.Close, contentDescription = "Remove $t", tint = C.muted) }
    } else {
      // Star state is read from vm.watchlist on each composition, so it follows the toggle.
      val on = vm.watchlist.contains(t)
      Text(if (on) "★" else "☆", color = if (on) C.warn else C.muted, fontSize = 18.sp,
        modifier = Modifier.clickable { vm.toggleWatch(t) }.padding(8.dp))
    }
  }
}

/**
 * Form state lives only in this composition and starts from local defaults until the server prefs
 * arrive. Save actions read the current holder values when pressed.
 */
@Composable
fun SettingsScreen(vm: ChartViewModel, api: ApiClient, onBack: () -> Unit, onLoggedOut: () -> Unit) {
  // Coroutines launched in this scope are cancelled when the screen leaves composition.
  val scope = rememberCoroutineScope()
  // Under 640 dp wide is treated as a phone, which picks the indicator set saved as default.
  val phone = LocalConfiguration.current.screenWidthDp < 640
  // Null until the prefs request succeeds.
  var prefs by remember { mutableStateOf<Prefs?>(null) }

  // chart defaults - pre-filled from the server's prefs
  val dTicker = remember { mutableStateOf("") }
  // These starting values match the fallbacks used below, so a failed load and a load with missing
  // fields look the same.
  val dTf = remember { mutableStateOf("1D") }
  val dSession = remember { mutableStateOf("regular") }
  val dTz = remember { mutableStateOf("local") }
  val dAuto = remember { mutableStateOf(true) }
  // One message holder shared by both save buttons; the last action to write it wins.
  val msg = remember { mutableStateOf("") }

  // password change
  val cur = remember { mutableStateOf("") }
  val new1 = remember { mutableStateOf("") }
  val new2 = remember { mutableStateOf("") }
  val pwMsg = remember { mutableStateOf("") }
  // Selects the colour of pwMsg; set separately from the text.
  val pwOk = remember { mutableStateOf(false) }

  // Keyed on Unit, so it runs once per entry into composition. A failed request yields null from
  // getOrNull and leaves the defaults. A success overwrites anything typed before it arrived.
  LaunchedEffect(Unit) {
    api.prefs().getOrNull()?.let {
      prefs = it.prefs
      dTicker.value = it.prefs?.ticker ?: ""
      dTf.value = it.prefs?.timeframe ?: "1D"
      dSession.value = it.prefs?.session ?: "regular"
      dTz.value = it.prefs?.tz ?: "local"
      // Only an explicit false turns auto refresh off; a null or missing prefs object counts as
      // on.
      dAuto.value = it.prefs?.autoRefresh != false
    }
  }

  // imePadding keeps the password fields above the soft keyboard.
  Column(Modifier.fillMaxSize().background(C.bg).imePadding()) {
    TopBar("Settings", onBack)
    // widthIn comes before fillMaxSize so the 640 dp cap holds on a wide screen; the padding sits
    // inside the cap.
    Column(
      Modifier.widthIn(max = 640.dp).fillMaxSize().verticalScroll(rememberScrollState())
        .padding(12.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // A null username or role shows as "-".
      Section("Account") {
        KV("Signed in as", vm.username ?: "-")
        KV("Role", vm.role ?: "-")
      }

      Section("Chart defaults (saved on the server, used on a new device)") {
        // The handler is built around the same holder the field reads, so typed text round-trips
        // through dTicker.
        OutlinedTextField(value = dTicker.value, onValueChange = TickerChangeHandler(dTicker), singleLine = true,
          label = { Text("Default symbol") }, modifier = Modifier.fillMaxWidth())
        Muted("Timeframe", size = 12)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
          // Chip order follows Markets.TFS. A server timeframe not in that list leaves every chip
          // unselected.
          Markets.TFS.forEach { t -> Chip(t, on = dTf.value == t, onClick = SelectTimeframeAction(t, dTf)) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          Muted("Session ", size = 12)
          // Any stored session other than these two strings leaves both chips off.
          Chip("Regular", on = dSession.value == "regular", onClick = SelectRegularSessionAction(dSession))
          Chip("Extended", on = dSession.value == "extended", onClick = SelectExtendedSessionAction(dSession))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          Muted("Chart time ", size = 12)
          // "local" is what gets stored; it is only labelled "Device" on screen.
          listOf("local", "ET", "UTC").forEach { v ->
            Chip(if (v == "local") "Device" else v, on = dTz.value == v, onClick = SelectTzAction(v, dTz))
          }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text("Live candle + auto refresh", color = C.text, fontSize = 13.sp,
            modifier = Modifier.weight(1f))
          Switch(checked = dAuto.value, onCheckedChange = AutoRefreshChangeHandler(dAuto))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // The action receives every chart-default holder plus msg, so it can read the form and
          // report a result.
          Button(
            onClick = SaveSettingsAction(scope, dTicker, msg, api, vm, dTf, dSession, dTz, dAuto),
            colors = ButtonDefaults.buttonColors(containerColor = C.up, contentColor = C.bg),
          ) { Text("Save") }
          // The phone flag is passed here, so the indicator set is saved for the device class
          // chosen above.
          OutlinedButton(onClick = SaveOverlaysAction(scope, api, vm, phone, msg)) { Text("Save indicator set") }
        }
        // Colour depends on the message prefix: only "Saved" and the "Indicator set saved..." text
        // start with "Saved" or "Indicator", so any server error text shows in the down colour
        // unless it happens to begin with one of those words.
        if (msg.value.isNotEmpty()) Text(msg.value, color = if (msg.value.startsWith("Saved") || msg.value.startsWith("Indicator")) C.up else C.down, fontSize = 12.sp)
      }

      Section("Change password") {
        OutlinedTextField(value = cur.value, onValueChange = CurInputHandler(cur), singleLine = true,
          visualTransformation = PasswordVisualTransformation(),
          label = { Text("Current password") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = new1.value, onValueChange = New1InputHandler(new1), singleLine = true,
          visualTransformation = PasswordVisualTransformation(),
          label = { Text("New password") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = new2.value, onValueChange = New2InputHandler(new2), singleLine = true,
          visualTransformation = PasswordVisualTransformation(),
          label = { Text("Confirm new password") }, modifier = Modifier.fillMaxWidth())
        // The action is given the three inputs and both result holders; pwOk rather than the text
        // decides the colour below.
        Button(onClick = PasswordChangeAction(scope, pwOk, cur, pwMsg, new1, new2, api)) { Text("Change password") }
        if (pwMsg.value.isNotEmpty()) Text(pwMsg.value, color = if (pwOk.value) C.up else C.down, fontSize = 12.sp)
      }

      Section("Session") {
        // onLoggedOut is passed into the action instead of being called directly here.
        Button(onClick = LogoutAction(scope, api, onLoggedOut), colors = ButtonDefaults.buttonColors(containerColor = C.down)) { Text("Log out") }
      }

      // A fixed footer string, not read from build data.
      Muted("DalteLix 1.0.0 · analysis only - no orders, no broker, no alerts, not financial advice.", size = 11)
    }
  }
}

/**
 * Lays out the title above the content in a rounded card with 6 dp between children.
 */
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

// Small state helpers the Settings pieces read and write through.
internal fun setMessage(s: MutableState<String>, v: String) { s.value = v }
/**
 * Readers return the holder's current value with no trimming or checks.
 */
internal fun tickerValue(s: MutableState<String>) = s.value
internal fun timeframeValue(s: MutableState<String>) = s.value
internal fun sessionValue(s: MutableState<String>) = s.value
internal fun tzValue(s: MutableState<String>) = s.value
internal fun autoRefreshValue(s: MutableState<Boolean>) = s.value
/**
 * Setters store the value exactly as given; any validation has to happen in the caller.
 */
internal fun setTickerValue(s: MutableState<String>, v: String) { s.value = v }
internal fun setTimeframeValue(s: MutableState<String>, v: String) { s.value = v }
internal fun setSessionValue(s: MutableState<String>, v: String) { s.value = v }
internal fun setTzValue(s: MutableState<String>, v: String) { s.value = v }
internal fun setAutoRefreshValue(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setCurValue(s: MutableState<String>, v: String) { s.value = v }
internal fun setNew1Value(s: MutableState<String>, v: String) { s.value = v }
internal fun setNew2Value(s: MutableState<String>, v: String) { s.value = v }
