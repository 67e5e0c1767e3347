package com.daltelix.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.daltelix.app.data.ApiClient
import kotlinx.coroutines.CoroutineScope

/**
 * Returns a no-argument lambda for a button that calls signupSubmit with all the captured form
 * states, the hint list, the token holders, the busy and done flags and the client. It passes the
 * state holders themselves, so signupSubmit can both read and update them.
 */
internal fun SignupSubmitAction(
    scope: CoroutineScope,
    hints: MutableState<List<String>>,
    username: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    password2: MutableState<String>,
    terms: MutableState<Boolean>,
    err: MutableState<String>,
    token: MutableState<String?>,
    busy: MutableState<Boolean>,
    api: ApiClient,
    tokenAt: MutableLongState,
    done: MutableState<String?>,
) = {
    signupSubmit(
        scope, hints, username, email, password, password2,
        terms, err, token, busy, api, tokenAt, done,
    )
}
