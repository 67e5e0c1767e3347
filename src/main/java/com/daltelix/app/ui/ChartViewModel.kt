/*
 * Holds the Compose state for a chart screen and the coroutines that fill it. start picks a
 * selection from a deep link, the saved selection or server prefs, then calls generate, which
 * posts an analysis, waits out one 429 and polls until candles arrive or 90 seconds pass. The
 * result goes through applySnapshot, is persisted, and starts the live job and, when intel is
 * pending, an intel refresh. A shared counter, seq, is captured by every job; a later generate or
 * stopAll bumps it, and stale jobs stop at their next check. Settings come from store flows
 * collected in init, and displayBars assembles what is painted from paged older bars, snapshot
 * bars, the forming bar and the live bar.
 */
package com.daltelix.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltelix.app.DalteLixApp
import com.daltelix.app.chart.ChartMath
import com.daltelix.app.chart.Range
import com.daltelix.app.chart.RegenGate
import com.daltelix.app.data.AiView
import com.daltelix.app.data.ApiResult
import com.daltelix.app.data.Bar
import com.daltelix.app.data.BasketBacktest
import com.daltelix.app.data.LiveReply
import com.daltelix.app.data.Selection
import com.daltelix.app.data.Snapshot
import com.daltelix.app.data.SymbolRow
import com.daltelix.app.domain.Fmt
import com.daltelix.app.domain.Markets
import com.daltelix.app.domain.Roles
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * Chart screen state: analysis generation with retry/polling, the live refresh job,
 * history paging and the persisted settings mirrored from the local store.
 */
class ChartViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Both references come from the application object, so the cast throws unless the Application
     * is a DalteLixApp.
     */
    internal val api = (app as DalteLixApp).api
    internal val store = (app as DalteLixApp).store

    /**
     * At most one live job is kept; startLive and generate cancel the previous one before
     * replacing it.
     */
    private var liveJob: Job? = null
    /**
     * Blocks overlapping loadOlder calls; it is cleared in a finally, so a failed fetch does not
     * lock paging.
     */
    private var olderLoading = false

    /** Cancel token: bumped on every new generate/stopAll; jobs bail when their captured seq is stale. */
    internal var seq = 0
    /**
     * Makes start a no-op on repeat calls unless a deep-link ticker is passed; stopAll clears it.
     */
    private var started = false

    /** Whether the chart is currently shown; set through setVisible. */
    internal var visible = true

    /** Regeneration gate per snapshot key. */
    private val gates = HashMap<String, RegenGate>()

    // ---- UI state ----
    var ticker by mutableStateOf("SPY")
    var tf by mutableStateOf("1D")
    var session by mutableStateOf("regular")
    var busy by mutableStateOf(false)
    var status by mutableStateOf("")
    var statusBad by mutableStateOf(false)
    var regenNote by mutableStateOf("")
    var snap by mutableStateOf<Snapshot?>(null)
    var older by mutableStateOf<List<Bar>>(emptyList())
    var olderEnd by mutableStateOf(false)
    var live by mutableStateOf<LiveReply?>(null)
    var ai by mutableStateOf<AiView?>(null)
    var aiLoading by mutableStateOf(false)
    var backtest by mutableStateOf<BasketBacktest?>(null)
    var symbols by mutableStateOf<List<SymbolRow>>(emptyList())
    var roleChoices by mutableStateOf<Map<String, Boolean>>(emptyMap())
    var watchlist by mutableStateOf<List<String>>(emptyList())
    var recent by mutableStateOf<List<String>>(emptyList())
    var tz by mutableStateOf("local")
    var autoRefresh by mutableStateOf(true)
    var username by mutableStateOf<String?>(null)
    var role by mutableStateOf<String?>(null)
    var tiles by mutableStateOf<Map<String, Boolean>>(emptyMap())
    var dirOpen by mutableStateOf(true)

    /** Visible range in display-bar coordinates; shifted when bars are added. */
    var range by mutableStateOf<Range?>(null)
    /** Stretch factor; reset to 1.0 when a new viewport is opened. */
    var stretch by mutableStateOf(1.0)

    /**
     * Each collector lives as long as viewModelScope, and collectLatest cancels a handler still
     * running when a newer value arrives.
     */
    init {
        viewModelScope.launch { store.roleChoices.collectLatest { collectRoleChoices(it) } }
        viewModelScope.launch { store.watchlist.collectLatest { collectWatchlist(it) } }
        viewModelScope.launch { store.recent.collectLatest { collectRecent(it) } }
        viewModelScope.launch { store.tiles.collectLatest { collectTiles(it) } }
        viewModelScope.launch { store.dirOpen.collectLatest { collectDirOpen(it) } }
    }

    // ---- startup ----

    fun start(deepTicker: String?, deepTf: String?) {
        // A deep-link ticker always re-runs startup, even after an earlier start.
        if (started && deepTicker == null) return
        started = true
        viewModelScope.launch {
            // A failed meta call is ignored and username and role keep their values.
            api.meta().getOrNull()?.let { username = it.username; role = it.role }
            val saved = store.last()
            val prefs = api.prefs().getOrNull()?.prefs
            prefs?.let { p ->
                tz = p.tz ?: "local"
                // A null flag counts as on; only an explicit false turns auto refresh off.
                autoRefresh = p.autoRefresh != false
                p.overlays?.toSet()?.let { server ->
                    val merged = Roles.ROLES.keys.associateWith { roleChoices[it] ?: (it in server) }
                    if (merged != roleChoices) store.setRoles(merged)
                }
            }
            // Priority is a valid deep-link ticker (timeframe 1h when absent or unknown, session
            // regular), then the saved selection, then the server prefs ticker, then SPY.
            val sel = when {
                deepTicker != null && Markets.validTicker(deepTicker) -> Selection(
                    Markets.normalize(deepTicker),
                    deepTf?.takeIf { it in Markets.TFS } ?: "1h", "regular")
                saved != null -> saved
                else -> {
                    val p = prefs
                    val pTf = p?.timeframe?.takeIf { it in Markets.TFS } ?: "1D"
                    // Only the exact value "extended" selects extended hours; anything else means
                    // regular.
                    p?.ticker?.let { Selection(it, pTf, if (p.session == "extended") "extended" else "regular") }
                        ?: Selection("SPY", pTf, "regular")
                }
            }
            // These must be set before generate, which reads ticker, tf and session from the
            // fields.
            ticker = sel.ticker; tf = sel.tf; session = sel.session
            generate()
            // The live and intel loops start per snapshot in generate.
            launch { loadSymbols() }
            launch { loadBacktest() }
        }
    }

    fun setVisible(v: Boolean) {
        visible = v
    }

    // ---- generation ----

    fun selectTf(v: String) { tf = v; generate() }
    fun selectSession(v: String) { session = v; generate() }
    fun pick(t: String) { ticker = t; generate() }

    /**
     * E.g. "SPY|1D|regular"; keys gates and viewport identity.
     */
    private fun key(s: Snapshot) = "${s.displayTicker}|${s.timeframe}|${s.session}"

    /**
     * silent marks a background refresh: it leaves status and the AI read alone, fails fast on
     * 429, and on failure keeps the current chart.
     */
    fun generate(silent: Boolean = false) {
        val t0 = Markets.normalize(ticker)
        if (!Markets.validTicker(t0)) {
            status = "Invalid ticker (1-12 chars A-Z 0-9 . ^ / = -)."; statusBad = true; return
        }
        ticker = t0
        session = Markets.effectiveSession(t0, session)
        // Any job holding an older value bails at its next seq check.
        val my = ++seq
        liveJob?.cancel()
        // Captured so both requests use the values at call time even if the fields change during
        // the wait.
        val tfUsed = tf; val sessUsed = session
        if (!silent) {
            busy = true
            status = "Generating $t0 $tfUsed ($sessUsed)..."
            statusBad = false
            ai = null                               // stale AI read clears on regenerate
        }
        viewModelScope.launch {
            try {
                var ar = api.postAnalysis(t0, tfUsed, sessUsed)
                // A silent call defers at once; a visible one counts down a second at a time,
                // checking seq each tick, retries once, and a second 429 becomes Busy.
                if (ar is ApiResult.Err && ar.code == 429) {
                    val wait = ar.retryAfterS ?: 5
                    if (silent) throw Busy(wait)    // background refresh defers; chart untouched
                    var left = wait
                    while (left > 0) {
                        if (my != seq) return@launch
                        status = "Busy, retrying in $left s"
                        delay(1000); left--
                    }
                    ar = api.postAnalysis(t0, tfUsed, sessUsed)
                    if (ar is ApiResult.Err && ar.code == 429)
                        throw Busy(ar.retryAfterS ?: 5)
                }
                if (my != seq) return@launch
                // An Ok reply without an id is an error; a 401 ends quietly without touching
                // status, and finally clears busy.
                val id = when (ar) {
                    is ApiResult.Ok -> ar.value.analysisId ?: throw IllegalStateException("No analysis id")
                    is ApiResult.Err -> {
                        if (ar.code != 401) throw IllegalStateException(ar.message)
                        return@launch
                    }
                }
                // The shown elapsed time is now minus (deadline - 90 000), e.g. 12 400 ms elapsed
                // displays "(12 s)".
                val deadline = System.currentTimeMillis() + 90_000
                var pr = api.analysis(id)
                while (true) {
                    if (my != seq) return@launch
                    when (pr) {
                        is ApiResult.Ok -> when {
                            // An Ok reply that is not 200 or has no candles means the job is still
                            // running; poll again after one second.
                            pr.code != 200 || pr.value.candles.isEmpty() -> {
                                if (!silent) status = "${pr.value.jobStatus ?: "RUNNING"} - $t0 $tfUsed " +
                                    "(${(System.currentTimeMillis() - (deadline - 90_000)) / 1000} s)"
                                delay(1000)
                            }
                            else -> break
                        }
                        is ApiResult.Err -> when (pr.code) {
                            401 -> return@launch
                            // A 429 while polling sleeps for Retry-After (default 5 s) and keeps
                            // polling under the same deadline.
                            429 -> {
                                if (!silent) status = "Busy, retrying in ${pr.retryAfterS ?: 5} s"
                                delay((pr.retryAfterS ?: 5) * 1000L)
                            }
                            else -> throw IllegalStateException(pr.message)
                        }
                    }
                    // The deadline is checked only after each wait, so a long 429 sleep can run
                    // past it before this throws.
                    if (System.currentTimeMillis() > deadline)
                        throw IllegalStateException("Timed out waiting for the analysis")
                    pr = api.analysis(id)
                }
                // The loop breaks only on an Ok reply, so this cast holds.
                val snap = (pr as ApiResult.Ok).value
                // The result is dropped if the timeframe changed meanwhile, or if the session
                // differs and Markets.marketOf returns null for the ticker.
                if (snap.timeframe != tf || (snap.session != session &&
                        Markets.marketOf(snap.displayTicker) == null)) return@launch
                // A non-empty display ticker from the server replaces the typed one.
                if (snap.displayTicker.isNotEmpty() && snap.displayTicker != ticker)
                    ticker = snap.displayTicker
                // A background refresh keeps the viewport and paged history; a visible one opens a
                // fresh view.
                applySnapshot(snap, keepView = silent)
                regenNote = ""
                // Saves the session field, not snap.session, together with the snapshot's ticker
                // and timeframe.
                store.saveLast(Selection(snap.displayTicker, snap.timeframe, session))
                store.addRecent(snap.displayTicker)
                status = Fmt.statusLine(snap)
                statusBad = false
                startLive(snap, my)
                // Started as a child of this coroutine, and only while intel is PENDING.
                if (snap.intel?.status == "PENDING") launch { refreshIntel(my, snap) }
            } catch (b: Busy) {
                // This catch must stay ahead of the Exception catch, since Busy subclasses
                // Exception. A silent refresh with a chart on screen records the wait on that
                // snapshot's gate and restarts the live job.
                if (my != seq) return@launch
                // Background refresh hit the cap: keep the chart and let the gate schedule the retry.
                val cur = snap
                if (silent && cur != null) {
                    gateFor(cur).failed(b.wait, System.currentTimeMillis())
                    regenNote = "Busy - chart kept, next refresh in ${max(b.wait, 50)} s"
                    startLive(cur, my)
                } else {
                    status = b.message ?: "Busy"; statusBad = true
                }
                if (my == seq) busy = false
            } catch (e: Exception) {
                if (my != seq) return@launch
                val cur = snap
                if (silent && cur != null) {
                    // A generic failure is recorded on the gate with a wait of 0.
                    gateFor(cur).failed(0, System.currentTimeMillis())
                    regenNote = "Refresh failed - chart kept"
                    startLive(cur, my)
                } else {
                    status = "Could not load: ${e.message ?: "error"}"; statusBad = true
                }
                if (my == seq) busy = false
            } finally {
                // Clears busy on every exit, early returns included, unless a newer generate now
                // owns the flag.
                if (my == seq) busy = false
            }
        }
    }

    /**
     * Carries the server's wait in seconds to the catch in generate.
     */
    private class Busy(val wait: Int) : Exception("Busy - try again in $wait s")

    /**
     * Gates are created lazily, one per snapshot key, and reused on later refreshes of that key.
     */
    internal fun gateFor(s: Snapshot) = gates.getOrPut(key(s)) { RegenGate() }

    // ---- snapshot identity + view mapping ----

    private fun applySnapshot(s: Snapshot, keepView: Boolean) {
        val prev = snap
        val newKey = key(s)
        val oldCount = displayCount()
        val oldRange = range
        val sameKey = newKey == viewKey && prev != null
        // Viewport and paged history carry over only when a background refresh returns the key
        // already in view.
        val carryOver = sameKey && keepView
        if (!carryOver) {
            // A new ticker, timeframe or session drops paged history and the stretch, because
            // their bar indexes no longer apply. A user-started generate of the same key opens a
            // fresh view as well; a background refresh keeps the viewport and the paged history.
            older = emptyList(); olderEnd = false; stretch = 1.0
        }
        snap = s
        // Clears the live reply so a live bar from before is not merged into the new bars.
        live = null
        viewKey = newKey
        val newCount = displayCount()
        // Shift the previous range by the change in bar count so the right edge stays in place.
        range = if (carryOver && oldRange != null) {
            // E.g. 200 bars before and 201 after give a shift of 1, moving Range(150, 199) to
            // Range(151, 200).
            val shift = (newCount - 1).toDouble() - (oldCount - 1).toDouble()
            Range(oldRange.from + shift, oldRange.to + shift)
        } else null
    }

    /**
     * Key of the snapshot in view; empty until the first applySnapshot, and stopAll leaves it set,
     * so sameKey also needs a previous snapshot.
     */
    var viewKey: String = ""

    /** Paginated older bars + server bars + the forming bar when it is newer than the last bar. */
    fun baseBars(): List<Bar> {
        val snap = snap ?: return emptyList()
        val list = older + snap.bars()
        val forming = snap.formingBar
        // The forming bar is appended only when strictly newer, e.g. last bar t=100 and forming
        // t=100 leaves the list unchanged.
        return if (forming != null && (list.isEmpty() || forming.t > list.last().t)) list + forming else list
    }

    /**
     * Counts what is painted, including the forming and live bars, so range shifts follow the
     * visible right edge.
     */
    private fun displayCount() = displayBars().size

    /** Closed-bar count only; the forming bar is excluded. */
    fun closedCount() = older.size + (snap?.bars()?.size ?: 0)

    /** What the chart paints: base bars merged with the live bar. */
    fun displayBars(): List<Bar> {
        val base = baseBars()
        val lv = live
        // A live reply is used only while its status is exactly "LIVE".
        if (lv == null || lv.status != "LIVE") return base
        val snap = snap ?: return base
        // Prefers the server's live bar; otherwise the forming bar is widened with the live price,
        // and with neither mergeLive receives null.
        val liveBar = lv.bar
            ?: snap.formingBar?.let { f -> lv.price?.let { p -> ChartMath.widenForming(f, p) } }
        return ChartMath.mergeLive(base, liveBar)
    }

    // ---- jobs ----

    private fun startLive(s: Snapshot, my: Int) {
        liveJob?.cancel()
        // With auto refresh off the old job is still cancelled and no new one starts.
        if (!autoRefresh) return
        liveJob = viewModelScope.launch { startLiveLoop(my, this@ChartViewModel, s) }
    }

    /** Ask the server for the plain-language read. Stale reads cleared by generate(). */
    fun loadAi() {
        // The captured seq lets a later generate discard this read.
        val s = snap ?: return; val my = seq
        aiLoading = true
        viewModelScope.launch {
            val deadline = System.currentTimeMillis() + 75_000
            try {
                while (System.currentTimeMillis() < deadline) {
                    // An error shows UNAVAILABLE only while still current; a 202 or PENDING reply
                    // is shown and polled again every 1.5 s, for at most 75 s.
                    when (val r = api.ai(s.analysisId)) {
                        is ApiResult.Err -> { if (my == seq) ai = AiView("UNAVAILABLE", r.message); return@launch }
                        is ApiResult.Ok -> {
                            if (my != seq) return@launch
                            ai = r.value
                            if (r.code != 202 && r.value.status != "PENDING") return@launch
                            delay(1500)
                        }
                    }
                }
                ai = AiView("UNAVAILABLE", "timed out")
            } finally {
                // Cleared on every exit, including the early returns and the timeout.
                aiLoading = false
            }
        }
    }

    /** Fetches up to 500 bars before the earliest shown bar and prepends them. */
    fun loadOlder() {
        val s = snap ?: return
        if (olderLoading || olderEnd) return
        // Needs at least one base bar; the earliest time may come from the forming bar.
        val earliest = baseBars().firstOrNull()?.t ?: return
        olderLoading = true
        val my = seq
        viewModelScope.launch {
            try {
                // A failed request returns quietly and leaves olderEnd unset, so a later call can
                // retry.
                val r = api.olderBars(s.displayTicker, s.timeframe, s.session, earliest, 500).getOrNull()
                    ?: return@launch
                if (my != seq) return@launch
                // Keeps only bars strictly earlier than the current start, so overlapping bars are
                // not duplicated.
                val fresh = r.typed().filter { it.t < earliest }
                // Paging ends when the server flags the end or a page brings nothing new.
                if (fresh.isEmpty() || r.end == true) olderEnd = true
                if (fresh.isNotEmpty()) {
                    older = ChartMath.prepend(fresh, older)
                    // Prepending before the view shifts every bar right; shift the range indexes too.
                    range = range?.let { Range(it.from + fresh.size, it.to + fresh.size) }
                }
            } finally {
                olderLoading = false
            }
        }
    }

    // ---- settings / persistence actions ----

    fun setRole(role: String, on: Boolean) = viewModelScope.launch {
        // Writes the whole map with this one role replaced; the flow collector then updates
        // roleChoices.
        store.setRoles(roleChoices + (role to on))
    }
    fun allOff() = viewModelScope.launch {
        // Turns off only the roles listed for the current snapshot, keeps other choices, and does
        // nothing without a snapshot.
        snap?.let { s -> store.setRoles(roleChoices + Roles.entries(s).associate { it.role to false }) }
    }
    fun defaults(phone: Boolean) = viewModelScope.launch { applyDefaultRoles(phone) }
    fun toggleWatch(t: String) = viewModelScope.launch { store.toggleWatch(t) }
    fun clearRecent() = viewModelScope.launch { store.clearRecent() }
    fun setTile(id: String, open: Boolean) = viewModelScope.launch { store.setTiles(tiles + (id to open)) }
    fun setDir(open: Boolean) = viewModelScope.launch { store.setDirOpen(open) }

    fun stopAll() {
        // Bumping seq makes every in-flight job stop at its next check; clearing started lets the
        // next start run in full.
        seq++
        liveJob?.cancel()
        started = false
        snap = null; live = null; ai = null
    }

    companion object {
        const val LIVE_MS = 10_000L
    }
}
