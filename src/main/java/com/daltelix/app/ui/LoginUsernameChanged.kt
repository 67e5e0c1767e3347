package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a change handler that stores the input in username, cut to 64 characters.
 */
internal fun LoginUsernameChanged(username: MutableState<String>) = { value: String ->
    username.value = value.take(64)
}
