package com.daltelix.app.ui

import androidx.compose.runtime.MutableState
import com.daltelix.app.data.ApiClient
import kotlinx.coroutines.CoroutineScope

/**
 * Returns a no-argument lambda for a button that calls loginSubmit with the captured scope, client
 * and callback, passing the state holders themselves rather than their current values.
 */
internal fun LoginSubmitAction(
    scope: CoroutineScope,
    username: MutableState<String>,
    password: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
    api: ApiClient,
    onSignedIn: () -> Unit,
) = {
    loginSubmit(scope, username, password, err, busy, api, onSignedIn)
}
