package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a change handler that stores the input in password2, cut to 128 characters.
 */
internal fun SignupPassword2Changed(password2: MutableState<String>) = { value: String ->
    password2.value = value.take(128)
}
