/*
 * Stores the roles now on screen as the default overlay preference, then writes the outcome into
 * the message state.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.ApiResult
import com.daltelix.app.data.jsonOf
import com.daltelix.app.domain.Roles

/** Overlays: the roles that are currently shown, saved as a JSON list. */
suspend fun saveOverlays(
    api: ApiClient,
    vm: ChartViewModel,
    phone: Boolean,
    msgState: MutableState<String>,
) {
    // Keeps just the keys that Roles.shown accepts for the current choices and phone flag.
    val active = Roles.ROLES.keys.filter { Roles.shown(it, vm.roleChoices, phone) }
    val r = api.putPrefs(mapOf("overlays" to jsonOf(active)))
    // The success text counts the saved roles, so three kept keys read "(3 on)".
    val msg = when (r) {
        is ApiResult.Ok -> "Indicator set saved as default (${active.size} on)"
        is ApiResult.Err -> r.message
    }
    setMessage(msgState, msg)
}
