/*
 * Sends JSON requests to one base url through OkHttp and turns each reply into an ApiResult.
 * Endpoint methods supply a path, an optional query and an optional JSON body, and pass them to
 * call. call runs raw on the IO dispatcher, decodes success codes with the shared apiJson and
 * sends every other code through errorOf. The signup HTML page and the chart PNG use raw directly
 * and do their own status checks. Any 401 seen in raw emits on unauthorized, and logout clears the
 * cookie jar after its request.
 */
package com.daltelix.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The one Json for every reply and stored value: unknown keys are skipped, missing keys and
 *  nulls for non-null fields fall back to the defaults. */
val apiJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
    // Lenient mode also accepts unquoted keys and string values that strict JSON would reject.
    isLenient = true
}

/**
 * Authenticated HTTP client for the DalteLix service.
 *
 * Authentication is carried in cookies held by [PersistentCookieJar]. All calls
 * are suspend functions executed on the IO dispatcher.
 *
 * Every non-success reply becomes an [ApiResult.Err] carrying a user-facing
 * message. A 401 additionally signals [unauthorized].
 */
class ApiClient(
    baseUrl: String,
    val cookies: PersistentCookieJar,
    client: OkHttpClient? = null,
) {
    /** Normalised base url without a trailing slash. */
    val base: HttpUrl = baseUrl.trimEnd('/').toHttpUrl()

    /**
     * An injected client is used unchanged, so the cookie jar and the timeouts below apply only
     * when none is passed; callTimeout bounds the whole exchange, body read included.
     */
    private val http: OkHttpClient = client ?: OkHttpClient.Builder()
        .cookieJar(cookies)
        .connectTimeout(15, TimeUnit.SECONDS)
        // Give plenty of read headroom but keep callers cancellable.
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .build()

    /** Emits once per 401 reply. */
    private val _unauthorized = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    /**
     * Because raw uses tryEmit, a 401 that arrives with no collector is lost. Once 4 unread
     * signals are buffered for a slow collector, further ones are dropped rather than holding up
     * the request.
     */
    val unauthorized: SharedFlow<Unit> = _unauthorized

    /**
     * Content type of every non-GET body.
     */
    private val jsonType = "application/json".toMediaType()

    /** One HTTP exchange's raw material. */
    class Raw(val code: Int, val body: ByteArray, val headers: Headers)

    // -- plumbing -------------------------------------------------------------------

    private fun url(path: String, query: Map<String, String?> = emptyMap()): HttpUrl {
        val b = base.newBuilder()
        // Leading slashes are dropped and each piece becomes its own encoded segment. For example,
        // "/api/analyses/7/ai" becomes api, analyses, 7, ai, and a "?" inside a piece is escaped
        // rather than starting a query.
        for (seg in path.trimStart('/').split('/')) b.addPathSegment(seg)
        // Null values are skipped, so optional parameters such as session are left out rather than
        // sent empty.
        for ((k, v) in query) if (v != null) b.addQueryParameter(k, v)
        return b.build()
    }

    /** Low-level exchange; returns the raw code/bytes/headers without decoding.
     * Used for the text signup page too. */
    suspend fun raw(
        method: String,
        path: String,
        query: Map<String, String?> = emptyMap(),
        body: JsonElement? = null,
        accept: String = "application/json",
    ): Raw = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(url(path, query))
            .header("Accept", accept)
        // A GET carries no body; every other method always gets one, an empty JSON object when
        // body is null, because OkHttp rejects a POST or PUT without a body.
        if (method != "GET") {
            builder.header("X-Requested-With", "1")
            val payload = (body ?: kotlinx.serialization.json.JsonObject(emptyMap()))
                .toString().toRequestBody(jsonType)
            builder.method(method, payload)
        }
        // execute blocks, which is why this runs on the IO dispatcher; use closes the response
        // after the whole body has been read into memory.
        http.newCall(builder.build()).execute().use { resp ->
            val bytes = resp.body?.bytes() ?: ByteArray(0)
            // Fires for a 401 on any path, login included, before the caller sees the Err built
            // from the same reply.
            if (resp.code == 401) _unauthorized.tryEmit(Unit)
            Raw(resp.code, bytes, resp.headers)
        }
    }

    /**
     * Only IOException is turned into a result here; any other exception from raw reaches the
     * caller.
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        ser: KSerializer<T>,
        query: Map<String, String?> = emptyMap(),
        body: JsonElement? = null,
        /** Success codes. */
        okCodes: Set<Int> = setOf(200, 201),
    ): ApiResult<T> {
        val r = try {
            raw(method, path, query, body)
        } catch (e: IOException) {
            // Code 0 marks a failure with no HTTP reply, so callers can tell it apart from server
            // errors.
            return ApiResult.Err(0, "Network error - check the connection and try again.")
        }
        val text = r.body.decodeToString()
        if (r.code in okCodes) {
            return try {
                // A blank success body is decoded as "{}". A 201 with no content therefore yields
                // an object whose fields all take their defaults, while a list serializer fails on
                // "{}" and gives an Err.
                ApiResult.Ok(apiJson.decodeFromString(ser, text.ifBlank { "{}" }), r.code)
            } catch (e: Exception) {
                // A success code with an undecodable body is reported as an Err that keeps the
                // real status code.
                ApiResult.Err(r.code, "Unexpected reply from the server")
            }
        }
        return errorOf(r.code, text, r.headers["Retry-After"])
    }

    // -- auth -----------------------------------------------------------------------

    suspend fun login(username: String, password: String): ApiResult<OkReply> =
        call(
            "POST", "/auth/login", OkReply.serializer(),
            body = buildJsonObject {
                put("username", username)
                put("password", password)
            },
        )

    suspend fun logout(): ApiResult<OkReply> {
        // Cookies are cleared locally even if the network call fails.
        val result = call("POST", "/auth/logout", OkReply.serializer())
        // Cleared after the request so the logout call itself still carries the session cookie.
        cookies.clear()
        return result
    }

    /** Fetch the signup page and pull its hidden form token. */
    suspend fun signupToken(): ApiResult<String> {
        return try {
            val r = raw("GET", "/signup", accept = "text/html")
            val token = extractSignupToken(r.body.decodeToString())
            // Both conditions must hold, so a 200 page without a usable token yields Err(200,
            // ...).
            if (r.code == 200 && token != null) ApiResult.Ok(token)
            else ApiResult.Err(r.code, "Sign-up is not available right now")
        } catch (e: IOException) {
            ApiResult.Err(0, "Network error - check the connection and try again.")
        }
    }

    suspend fun signup(
        username: String,
        email: String,
        password: String,
        confirm: String,
        acceptTerms: Boolean,
        token: String,
    ): ApiResult<SignupReply> = call(
        "POST", "/auth/signup", SignupReply.serializer(),
        body = buildJsonObject {
            put("username", username)
            put("email", email)
            put("password", password)
            put("confirm", confirm)
            put("accept_terms", acceptTerms)
            put("website", "") // always sent empty
            put("token", token)
        },
    )

    // -- meta & account -------------------------------------------------------------

    suspend fun meta(): ApiResult<Meta> = call("GET", "/api/meta", Meta.serializer())

    suspend fun prefs(): ApiResult<PrefsReply> = call("GET", "/api/me/prefs", PrefsReply.serializer())

    /**
     * Only the keys in fields are sent, each value as given.
     */
    suspend fun putPrefs(fields: Map<String, JsonElement>): ApiResult<PrefsReply> =
        call("PUT", "/api/me/prefs", PrefsReply.serializer(), body = kotlinx.serialization.json.JsonObject(fields))

    suspend fun changePassword(current: String, newPassword: String): ApiResult<OkReply> =
        call(
            "POST", "/api/me/password", OkReply.serializer(),
            body = buildJsonObject {
                put("current", current)
                put("new", newPassword)
            },
        )

    // -- symbols --------------------------------------------------------------------

    suspend fun symbols(): ApiResult<List<SymbolRow>> =
        call("GET", "/api/symbols", ListSerializer(SymbolRow.serializer()))

    // -- analysis -------------------------------------------------------------------

    suspend fun postAnalysis(ticker: String, timeframe: String, session: String): ApiResult<AnalysisPostReply> =
        call(
            "POST", "/api/analyses", AnalysisPostReply.serializer(),
            body = buildJsonObject {
                // okCodes replaces the default here, so a 201 from this endpoint is not a success
                // and goes through errorOf.
                put("ticker", ticker)
                put("timeframe", timeframe)
                put("session", session)
            },
            okCodes = setOf(200, 202),
        )

    /**
     * 202 counts as success, and Ok carries the status code so callers can tell a 202 from a 200.
     */
    suspend fun analysis(aid: String): ApiResult<Snapshot> =
        call("GET", "/api/analyses/$aid", Snapshot.serializer(), okCodes = setOf(200, 202))

    suspend fun ai(aid: String): ApiResult<AiView> =
        call("GET", "/api/analyses/$aid" + "/ai", AiView.serializer(), okCodes = setOf(200, 202))

    /**
     * A null session leaves the parameter out of the query.
     */
    suspend fun live(t: String, tf: String, session: String?): ApiResult<LiveReply> =
        call(
            "GET", "/api/live", LiveReply.serializer(),
            query = mapOf("t" to t, "tf" to tf, "session" to session),
        )

    /**
     * before and n are sent as decimal strings; n defaults to 500.
     */
    suspend fun olderBars(
        t: String,
        tf: String,
        session: String?,
        before: Long,
        n: Int = 500,
    ): ApiResult<OlderBars> = call(
        "GET", "/api/bars", OlderBars.serializer(),
        query = mapOf(
            "t" to t, "tf" to tf, "session" to session,
            "before" to before.toString(), "n" to n.toString(),
        ),
    )

    // -- model ----------------------------------------------------------------------

    suspend fun backtest(): ApiResult<BasketBacktest> =
        call("GET", "/api/model/backtest", BasketBacktest.serializer())

    // -- charts ---------------------------------------------------------------------

    /** Full `/api/analyses/{id}/chart.png`. [roles] null leaves the parameter out. */
    suspend fun chartPng(
        aid: String,
        w: Int,
        h: Int,
        roles: Collection<String>?,
        from: Long?,
        to: Long?,
        tz: String?,
    ): ApiResult<ByteArray> {
        val query = buildMap {
            put("w", w.toString())
            put("h", h.toString())
            // An empty collection sends roles with an empty value, which differs from null, where
            // the parameter is left out.
            if (roles != null) put("roles", roles.joinToString(","))
            // The range is sent only when both ends are given and in order. from=100, to=50 omits
            // both; from=to=100 sends both.
            if (from != null && to != null && to >= from) {
                put("from", from.toString())
                put("to", to.toString())
            }
            if (tz != null) put("tz", tz)
        }
        return try {
            val r = raw("GET", "/api/analyses/$aid/chart.png", query, accept = "image/png")
            // A 200 whose body is 8 bytes or fewer is not accepted as an image and goes to errorOf
            // with code 200, giving "HTTP 200" unless the body holds an error envelope.
            if (r.code == 200 && r.body.size > 8) ApiResult.Ok(r.body)
            else errorOf(r.code, r.body.decodeToString(), r.headers["Retry-After"])
        } catch (e: IOException) {
            // Only IOException is mapped; the same network message and code 0 are used as in call.
            ApiResult.Err(0, "Network error - check the connection and try again.")
        }
    }

    // -- urls for UI layers ---------------------------------------------------------

    /** Directly-loadable public chart PNG url. */
    fun publicChartUrl(ticker: String, tf: String): String =
        base.newBuilder().addPathSegment("chart.png")
            .addQueryParameter("t", ticker)
            .addQueryParameter("tf", tf)
            .build().toString()

    /** Interactive web chart url. */
    fun webChartUrl(ticker: String, tf: String, session: String): String =
        base.newBuilder().addPathSegment("chart")
            .addQueryParameter("t", ticker)
            .addQueryParameter("tf", tf)
            .addQueryParameter("session", session)
            .build().toString()

    /**
     * errorOf needs no instance, so it can map replies obtained outside call as well as those from
     * call and chartPng.
     */
    companion object {
        /** Map a non-success reply to an [ApiResult.Err], decoding the server's
         * error envelope when present. */
        fun errorOf(code: Int, text: String, retryAfter: String? = null): ApiResult.Err {
            // Any decode failure gives null, so plain-text or HTML error bodies fall back to "HTTP
            // <code>".
            val err = runCatching { apiJson.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            val msg = when {
                code == 429 -> {
                    // Retry-After is read only as whole seconds. "12" gives "Busy - try again in
                    // 12", while an HTTP-date or a missing header shows 5.
                    val s = retryAfter?.toIntOrNull() ?: 5
                    "Busy - try again in $s"
                }
                else -> err?.message(code) ?: "HTTP $code"
            }
            // For a 429 the envelope message is not shown, but its code and feedback are still
            // kept. retryAfterS stays null when the header is not an integer, even though the
            // message used 5.
            return ApiResult.Err(
                code = code,
                message = msg,
                errCode = err?.code,
                retryAfterS = retryAfter?.toIntOrNull(),
                feedback = err?.feedback,
            )
        }

        /** Extract the hidden token from the signup page HTML. Returns null for
         * a blank value or the unfilled `__FORM_TOKEN__` placeholder. */
        fun extractSignupToken(html: String): String? {
            // Find the name="token" tag as a whole, then read its value wherever
            // the attributes are ordered.
            val tag = Regex("""<input[^>]*name="token"[^>]*>""").find(html)?.value
                ?: return null
            // Only a double-quoted value is read; a single-quoted or unquoted value returns null.
            val value = Regex("""value="([^"]*)"""").find(tag)?.groupValues?.get(1)
                ?: return null
            return value.ifBlank { null }.takeIf { it != "__FORM_TOKEN__" }
        }
    }
}

/** Converts a plain value into a JsonElement; other types fall back to their string form. */
internal fun jsonOf(v: Any?): JsonElement = when (v) {
    // Numbers keep their numeric type and collections are converted element by element. A Map is
    // not a Collection, so it becomes a single string of its toString form.
    null -> JsonNull
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Collection<*> -> JsonArray(v.map { jsonOf(it) })
    else -> JsonPrimitive(v.toString())
}
