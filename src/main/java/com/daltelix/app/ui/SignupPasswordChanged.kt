package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a change handler that stores the input in password, cut to 128 characters.
 */
internal fun SignupPasswordChanged(password: MutableState<String>) = { value: String ->
    password.value = value.take(128)
}
