/*
 * Save-button callback that checks the typed symbol first, and only then launches savePrefs in the
 * given scope with all the settings states.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState
import com.daltelix.app.data.ApiClient
import com.daltelix.app.domain.Markets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SaveSettingsAction(
    private val scope: CoroutineScope,
    private val tickerState: MutableState<String>,
    private val msgState: MutableState<String>,
    private val api: ApiClient,
    private val vm: ChartViewModel,
    private val timeframeState: MutableState<String>,
    private val sessionState: MutableState<String>,
    private val tzState: MutableState<String>,
    private val autoState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The ticker is trimmed before both the check and the save, so " ABC " is sent as "ABC".
        val t = tickerValue(tickerState).trim()
        // A blank ticker skips the check and savePrefs sends it as null. A rejected symbol shows
        // the format hint and sends nothing.
        if (t.isNotEmpty() && !Markets.validTicker(t)) {
            setMessage(msgState, "Symbol: 1-12 chars A-Z 0-9 . ^ / = -")
            return
        }
        scope.launch {
            savePrefs(t, api, vm, timeframeState, sessionState, tzState, autoState, msgState)
        }
    }
}
