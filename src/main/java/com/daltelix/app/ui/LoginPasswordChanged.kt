package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a change handler that stores the input in password, cut to 256 characters.
 */
internal fun LoginPasswordChanged(password: MutableState<String>) = { value: String ->
    password.value = value.take(256)
}
