// Stand-in for the DalteLix service, written for this project: NOT the real service.
// A small HTTP server (JDK HttpServer) that answers what the app's ApiClient calls: accounts and
// sessions, preferences, symbols, analyses over generated bars, live quotes, older bars, the basket
// backtest and chart images. Run `main` to use it by hand; tests start it in-process.
package com.daltelix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Serves every request through handle, which reads the body and then runs route while holding one
 * lock, so the account, session, job and rate-limit maps are only touched by one request at a
 * time; any exception there turns into a 500 error envelope. route checks things in a fixed order:
 * failures injected by failNext come first, then the X-Requested-With header on non-GET calls,
 * then that the body is a JSON object, then the auth paths, and finally a session cookie for
 * /api/. Analysis jobs move forward only as they are polled, and baseUrl needs start to have run
 * first.
 */
class StubServer(user: String = "demo", password: String = "Demo-Chart-2024") {
    private class Account(val name: String, var password: String, val role: String) {
        val prefs = LinkedHashMap<String, JsonElement>()
    }
    private class Job(val id: String, val user: String, val t: String, val tf: String, val session: String) {
        var reads = 0; var aiReads = 0; var result: Analysis? = null
    }
    private class Fail(val prefix: String, val status: Int, var left: Int, val retryAfter: Int?)
    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json",
                        val headers: Map<String, String> = emptyMap())

    private val lock = Any()
    private val accounts = HashMap<String, Account>()          // lower-case name -> account
    private val sessions = HashMap<String, String>()           // cookie token -> lower-case name
    private val signupTokens = HashMap<String, Long>()         // form token -> issued at (ms)
    private val jobs = object : LinkedHashMap<String, Job>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Job>?) = size > 300
    }
    private val starts = HashMap<String, ArrayDeque<Long>>()   // analysis starts per user (ms)
    private val fails = ArrayList<Fail>()
    private val market = Market()
    private val random = SecureRandom()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    init { accounts[user.lowercase()] = Account(user, password, "admin") }

    /** Binds the loopback address; port 0 takes a free port. */
    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in-http").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { handle(it) }
        s.start()
        http = s
        return this
    }

    val baseUrl: String get() = http!!.address.let { "http://${it.address.hostAddress}:${it.port}" }

    fun stop() { http?.stop(0); pool?.shutdownNow(); http = null }

    /** Test hook: the next [times] requests whose path starts with [pathPrefix] answer [status]
     *  with an error envelope (429 adds Retry-After: [retryAfter]). */
    fun failNext(pathPrefix: String, status: Int, times: Int = 1, retryAfter: Int? = null) {
        synchronized(lock) { fails += Fail(pathPrefix, status, times, retryAfter) }
    }

    // -- plumbing ---------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        val r = try {
            val body = ex.requestBody.readBytes().decodeToString()
            synchronized(lock) { route(ex, body) }
        } catch (e: Exception) {
            err(500, "Internal error: $e", "INTERNAL")
        }
        try {
            r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.set("Content-Type", r.type)
            ex.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
            ex.responseBody.use { it.write(r.body) }
        } finally {
            ex.close()
        }
    }

    private fun ok(v: Any?, status: Int = 200, headers: Map<String, String> = emptyMap()) =
        Reply(status, j(v).toString().toByteArray(), headers = headers)

    private fun err(status: Int, detail: Any, code: String, feedback: Map<String, Any?>? = null, retryAfter: Int? = null) =
        Reply(status, j(mapOf("detail" to detail, "code" to code, "feedback" to feedback)).toString().toByteArray(),
            headers = retryAfter?.let { mapOf("Retry-After" to "$it") } ?: emptyMap())

    /** 422 with a validation-array detail naming each bad field. */
    private fun invalid(fields: List<String>, where: String = "body") = err(422,
        fields.map { mapOf("loc" to listOf(where, it), "msg" to "Invalid value", "type" to "value_error") }, "VALIDATION")

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun cookieOf(tok: String) = "$COOKIE=$tok; Path=/; Max-Age=2592000; HttpOnly; SameSite=Lax"

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""

    private fun route(ex: HttpExchange, body: String): Reply {
        val m = ex.requestMethod
        val path = ex.requestURI.path
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        fails.firstOrNull { it.left > 0 && path.startsWith(it.prefix) }?.let { f ->
            f.left--; fails.removeAll { it.left <= 0 }
            return err(f.status, "Injected failure (HTTP ${f.status})", "TEST", retryAfter = f.retryAfter.takeIf { f.status == 429 })
        }
        if (m != "GET" && ex.requestHeaders.getFirst("X-Requested-With").isNullOrBlank())
            return err(403, "Missing X-Requested-With header", "CSRF")
        val json = if (m == "GET" || body.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(body) as JsonObject }.getOrNull() ?: return err(400, "Body must be a JSON object", "BAD_REQUEST")
        val tok = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')?.trim('"')
        when ("$m $path") {
            "GET /signup" -> return signupPage()
            "POST /auth/signup" -> return signup(json)
            "POST /auth/login" -> return login(json)
            "POST /auth/logout" -> { sessions.remove(tok); return ok(mapOf("ok" to true), headers = mapOf("Set-Cookie" to "$COOKIE=; Path=/; Max-Age=0")) }
        }
        if (!path.startsWith("/api/")) return err(404, "Not found", "NOT_FOUND")
        val key = tok?.let { sessions[it] } ?: return err(401, "Not signed in - please sign in again", "AUTH")
        val acc = accounts.getValue(key)
        val seg = path.removePrefix("/api/").split('/')
        return when {
            m == "GET" && path == "/api/meta" -> ok(meta(acc))
            m == "GET" && path == "/api/me/prefs" -> ok(prefs(acc))
            m == "PUT" && path == "/api/me/prefs" -> putPrefs(acc, json)
            m == "POST" && path == "/api/me/password" -> password(acc, key, tok, json)
            m == "GET" && path == "/api/symbols" -> ok(SYMBOLS.map { mapOf("s" to it.s, "n" to it.n, "t" to it.t, "x" to it.x) })
            m == "POST" && path == "/api/analyses" -> startAnalysis(key, json)
            m == "GET" && seg[0] == "analyses" && seg.size in 2..3 -> {
                val job = jobs[seg[1]]?.takeIf { it.user == key } ?: return err(404, "Unknown analysis", "NOT_FOUND")
                when (seg.getOrNull(2)) {
                    null -> poll(job)
                    "ai" -> ai(job)
                    "chart.png" -> png(job, q)
                    else -> err(404, "Not found", "NOT_FOUND")
                }
            }
            m == "GET" && path == "/api/live" -> live(q)
            m == "GET" && path == "/api/bars" -> bars(q)
            m == "GET" && path == "/api/model/backtest" -> ok(backtest(market))
            else -> err(404, "Not found", "NOT_FOUND")
        }
    }

    // -- accounts -----------------------------------------------------------------------------

    private fun signupPage(): Reply {
        val t = token()
        signupTokens[t] = System.currentTimeMillis()
        val html = """<!doctype html><html><head><meta charset="utf-8"><title>Sign up - DalteLix stand-in</title></head><body>
            |<h1>Create an account</h1><p>Stand-in server for the DalteLix app (not the real service).</p>
            |<form method="post" action="/auth/signup"><input type="hidden" name="token" value="$t">
            |<input name="username"> <input name="email" type="email"> <input name="password" type="password">
            |<input name="confirm" type="password"> <label><input type="checkbox" name="accept_terms"> I accept the terms</label>
            |<input name="website" style="display:none"> <button>Sign up</button></form></body></html>""".trimMargin()
        return Reply(200, html.toByteArray(), "text/html; charset=utf-8")
    }

    private fun signup(b: JsonObject): Reply {
        val t = b.str("token")
        val issued = signupTokens[t]
        if (issued == null || System.currentTimeMillis() - issued > 3_600_000 || b.str("website").isNotEmpty())
            return err(400, "Could not verify the sign-up form - please try again", "AUTH")
        val u = b.str("username").trim(); val pw = b.str("password")
        val bad = listOfNotNull("username".takeIf { !USER.matches(u) }, "email".takeIf { !MAIL.matches(b.str("email").trim()) },
            "confirm".takeIf { pw != b.str("confirm") }, "accept_terms".takeIf { (b["accept_terms"] as? JsonPrimitive)?.booleanOrNull != true })
        if (bad.isNotEmpty()) return invalid(bad)
        if (u.lowercase() in accounts) return err(409, "That username is taken", "USERNAME_TAKEN")
        weakness(pw)?.let { return err(400, "Password is too weak", "WEAK_PASSWORD", it) }
        signupTokens.remove(t)
        accounts[u.lowercase()] = Account(u, pw, "user")
        return ok(mapOf("ok" to true, "status" to "active", "username" to u, "message" to "Account $u created"), 201)
    }

    private fun login(b: JsonObject): Reply {
        val key = b.str("username").trim().lowercase()
        if (accounts[key]?.password != b.str("password") || b.str("password").isEmpty())
            return err(401, "Wrong username or password", "AUTH")
        val t = token()
        sessions[t] = key
        return ok(mapOf("ok" to true), headers = mapOf("Set-Cookie" to cookieOf(t)))
    }

    /** The server's own strength rule: 10+ characters, 3 kinds of characters, no common word, 6+ different characters. */
    private fun weakness(pw: String): Map<String, Any?>? {
        val kinds = listOf("[a-z]", "[A-Z]", "[0-9]", "[^A-Za-z0-9]").count { Regex(it).containsMatchIn(pw) }
        val common = COMMON.firstOrNull { pw.lowercase().contains(it) }
        val tips = listOfNotNull(
            "Use at least 10 characters.".takeIf { pw.length < 10 },
            "Mix upper and lower case letters, digits and symbols.".takeIf { kinds < 3 },
            "Avoid common words and sequences like \"$common\".".takeIf { common != null },
            "Use more different characters.".takeIf { pw.toSet().size < 6 })
        if (tips.isEmpty()) return null
        val warning = when {
            common != null -> "This is similar to a commonly used password."
            pw.length < 10 -> "Short passwords are easy to guess."
            kinds < 3 -> "Passwords with few kinds of characters are easy to guess."
            else -> "Repeated characters are easy to guess."
        }
        return mapOf("score" to (3 - tips.size).coerceIn(0, 2), "warning" to warning, "suggestions" to tips)
    }

    private fun meta(acc: Account) = mapOf(
        "version" to "stand-in-1.0", "timeframes" to TFS, "sessions" to listOf("regular", "extended"),
        "market_sessions" to mapOf("regular" to "09:30-16:00 ET", "extended" to "04:00-20:00 ET"),
        "username" to acc.name, "role" to acc.role, "overlay_roles" to ROLES.map { listOf(it.key, it.value) },
        "default_overlays" to DEFAULT_OVERLAYS, "pref_tz" to TZS)

    private fun prefs(acc: Account) = mapOf("ok" to true, "username" to acc.name, "role" to acc.role,
        "prefs" to JsonObject(acc.prefs), "default_overlays" to DEFAULT_OVERLAYS)

    /** Merges the fields sent (null removes one); any bad field refuses the whole request. */
    private fun putPrefs(acc: Account, b: JsonObject): Reply {
        val fields = b.filterKeys { it in PREF_KEYS }
        val bad = fields.filter { (k, v) ->
            val s = (v as? JsonPrimitive)?.takeIf { it.isString }?.content
            v !is JsonNull && when (k) {
                "ticker" -> s == null || !TICKER.matches(s.trim().uppercase())
                "timeframe" -> s !in TFS
                "session" -> s !in listOf("regular", "extended")
                "tz" -> s !in TZS
                "auto_refresh" -> (v as? JsonPrimitive)?.booleanOrNull == null
                else -> v !is JsonArray || v.any { (it as? JsonPrimitive)?.isString != true }
            }
        }.keys.toList()
        if (bad.isNotEmpty()) return invalid(bad)
        for ((k, v) in fields) when {
            v is JsonNull -> acc.prefs.remove(k)
            k == "ticker" -> acc.prefs[k] = JsonPrimitive((v as JsonPrimitive).content.trim().uppercase())
            else -> acc.prefs[k] = v
        }
        return ok(prefs(acc))
    }

    /** Checks the current password and the new one's strength, then ends every session of the
     *  account and opens a fresh one for this caller. */
    private fun password(acc: Account, key: String, tok: String?, b: JsonObject): Reply {
        val cur = b.str("current"); val new = b.str("new")
        if (cur != acc.password) return err(400, "The current password is not correct", "AUTH")
        if (new == cur) return err(400, "The new password must differ from the current one", "SAME_PASSWORD")
        weakness(new)?.let { return err(400, "Password is too weak", "WEAK_PASSWORD", it) }
        acc.password = new
        val mine = sessions.filterValues { it == key }.keys.toList()
        mine.forEach { sessions.remove(it) }
        val t = token()
        sessions[t] = key
        return ok(mapOf("ok" to true, "rotated" to true, "sessions_revoked" to mine.count { it != tok }),
            headers = mapOf("Set-Cookie" to cookieOf(t)))
    }

    // -- analyses and market data ------------------------------------------------------------------

    private fun startAnalysis(key: String, b: JsonObject): Reply {
        val t = b.str("ticker").trim().uppercase(); val tf = b.str("timeframe"); val session = b.str("session").ifEmpty { "regular" }
        val bad = listOfNotNull("ticker".takeIf { !TICKER.matches(t) }, "timeframe".takeIf { tf !in TFS },
            "session".takeIf { session !in listOf("regular", "extended") })
        if (bad.isNotEmpty()) return invalid(bad)
        // Rate rule: at most START_MAX starts per user in any START_WINDOW_MS.
        val now = System.currentTimeMillis()
        val q = starts.getOrPut(key) { ArrayDeque() }
        while (q.isNotEmpty() && now - q.first() >= START_WINDOW_MS) q.removeFirst()
        if (q.size >= START_MAX)
            return err(429, "Too many analyses started - slow down", "RATE_LIMITED", retryAfter = ((q.first() + START_WINDOW_MS - now + 999) / 1000).toInt())
        q.addLast(now)
        val id = "an_" + token().take(12)
        jobs[id] = Job(id, key, t, tf, session)
        return ok(mapOf("analysis_id" to id, "status" to "QUEUED", "job_status" to "QUEUED", "requested_id" to id), 202)
    }

    /** First read: 202 RUNNING. Then 200 with the snapshot: intel PENDING on the first 200, READY after. */
    private fun poll(job: Job): Reply {
        job.reads++
        if (job.reads == 1) return ok(mapOf("analysis_id" to job.id, "status" to "RUNNING", "job_status" to "RUNNING"), 202)
        val a = job.result ?: Analysis(market, job.id, job.t, job.tf, job.session).also { job.result = it }
        val intel = if (job.reads == 2) mapOf("status" to "PENDING", "reason" to "Fundamentals, news and history are loading") else a.intel
        return ok(a.snapshot + ("intel" to intel))
    }

    /** First ask: 202 PENDING; then the READY view, its stance the snapshot's direction. */
    private fun ai(job: Job): Reply {
        val a = job.result ?: return ok(mapOf("status" to "PENDING"), 202)
        job.aiReads++
        return if (job.aiReads == 1) ok(mapOf("status" to "PENDING"), 202) else ok(a.ai)
    }

    private fun png(job: Job, q: Map<String, String>): Reply {
        val a = job.result ?: return err(409, "The analysis is not ready yet", "NOT_READY")
        val tz = runCatching { ZoneId.of(q["tz"] ?: "UTC") }.getOrNull() ?: return invalid(listOf("tz"), "query")
        val roles = q["roles"]?.split(',')?.filter { it.isNotBlank() }?.toSet()
        val bytes = a.png(q["w"]?.toIntOrNull() ?: 1200, q["h"]?.toIntOrNull() ?: 675, roles,
            q["from"]?.toLongOrNull(), q["to"]?.toLongOrNull(), tz)
        return Reply(200, bytes, "image/png")
    }

    private fun symTf(q: Map<String, String>): Pair<String, String>? {
        val t = (q["t"] ?: "").trim().uppercase(); val tf = q["tf"] ?: ""
        return if (TICKER.matches(t) && tf in TFS) t to tf else null
    }

    private fun live(q: Map<String, String>): Reply {
        val (t, tf) = symTf(q) ?: return invalid(listOf("t", "tf"), "query")
        val s = market.series(t, tf)
        return ok(mapOf("symbol" to t, "timeframe" to tf, "status" to "LIVE", "newest_closed_t" to s.bars.last().t,
            "price" to s.forming.c, "price_time_utc" to Instant.now().toString(), "bar" to s.forming.obj(), "from_quote" to false))
    }

    /** The n closed bars before `before`; `end` once the page reaches the start of the series. */
    private fun bars(q: Map<String, String>): Reply {
        val (t, tf) = symTf(q) ?: return invalid(listOf("t", "tf"), "query")
        val before = q["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        val n = (q["n"]?.toIntOrNull() ?: 500).coerceIn(1, 1000)
        val s = market.series(t, tf)
        val upTo = s.bars.indexOfFirst { it.t >= before }.let { if (it < 0) s.bars.size else it }
        val from = maxOf(0, upTo - n)
        return ok(mapOf("symbol" to t, "timeframe" to tf, "session" to (q["session"] ?: "regular"),
            "before" to q["before"]?.toLongOrNull(), "n" to n, "bars" to s.bars.subList(from, upTo).map { it.row(tf) }, "end" to (from == 0)))
    }

    companion object {
        const val COOKIE = "dlx_session"
        const val START_MAX = 30
        const val START_WINDOW_MS = 10_000L
        private val USER = Regex("^[A-Za-z0-9_.\\-]{3,32}$")
        private val MAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val TICKER = Regex("^[A-Z0-9.^/=-]{1,12}$")
        private val TZS = listOf("local", "ET", "UTC")
        private val PREF_KEYS = setOf("ticker", "timeframe", "session", "overlays", "tz", "auto_refresh")
        private val COMMON = listOf("password", "passw0rd", "qwerty", "123456", "letmein", "welcome", "admin",
            "iloveyou", "monkey", "dragon", "abc123", "111111", "football", "daltelix")
        /** The overlay roles this server draws. */
        private val ROLES = linkedMapOf("ema20" to "EMA 20", "ema50" to "EMA 50", "last" to "Last", "entry" to "Entry",
            "stop" to "Stop", "target" to "Targets", "support" to "Support", "resistance" to "Resistance",
            "demand" to "Demand zone", "supply" to "Supply zone", "volume" to "Volume", "sentiment" to "Sentiment strip")
        private val DEFAULT_OVERLAYS = listOf("ema20", "ema50", "last", "entry", "stop", "target", "support", "resistance", "demand", "volume")
    }
}

/** Starts the stand-in: [port] [user] [password] (defaults 8765 demo Demo-Chart-2024); prints the base URL. */
fun main(args: Array<String>) {
    val server = StubServer(args.getOrElse(1) { "demo" }, args.getOrElse(2) { "Demo-Chart-2024" })
        .start(args.getOrNull(0)?.toIntOrNull() ?: 8765)
    println(server.baseUrl)
    Thread.currentThread().join()
}
