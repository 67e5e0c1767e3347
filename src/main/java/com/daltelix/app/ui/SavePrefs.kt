/*
 * Sends ticker, timeframe, session, time zone and auto-refresh as one preferences update, then
 * writes "Saved" or the error text into the message state.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.ApiResult
import com.daltelix.app.data.jsonOf

/** PUT prefs; shows the error message on failure, and only commits the
 *  time zone/auto-refresh settings into the vm on success. */
suspend fun savePrefs(
    ticker: String,
    api: ApiClient,
    vm: ChartViewModel,
    timeframeState: MutableState<String>,
    sessionState: MutableState<String>,
    tzState: MutableState<String>,
    autoState: MutableState<Boolean>,
    msgState: MutableState<String>,
) {
    // An empty ticker goes out as null rather than as an empty string. The other four values are
    // read from their states when the request is built.
    val r = api.putPrefs(
        mapOf(
            "ticker" to jsonOf(ticker.ifEmpty { null }),
            "timeframe" to jsonOf(timeframeValue(timeframeState)),
            "session" to jsonOf(sessionValue(sessionState)),
            "tz" to jsonOf(tzValue(tzState)),
            "auto_refresh" to jsonOf(autoRefreshValue(autoState)),
        ),
    )
    val msg = when (r) {
        is ApiResult.Ok -> {
            // The time zone and auto-refresh values are read from their states again after the
            // request returns. The view model therefore gets whatever those states hold at that
            // moment.
            vm.tz = tzValue(tzState); vm.autoRefresh = autoRefreshValue(autoState); "Saved"
        }

        is ApiResult.Err -> r.message
    }
    setMessage(msgState, msg)
}
