package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a checkbox handler that copies the checked flag into terms.
 */
internal fun SignupTermsChanged(terms: MutableState<Boolean>) = { checked: Boolean ->
    terms.value = checked
}
