package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a change handler that stores the input in username, cut to 32 characters.
 */
internal fun SignupUsernameChanged(username: MutableState<String>) = { value: String ->
    username.value = value.take(32)
}
