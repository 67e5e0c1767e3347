package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a change handler that stores the input in email, cut to 254 characters.
 */
internal fun SignupEmailChanged(email: MutableState<String>) = { value: String ->
    email.value = value.take(254)
}
