package com.daltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Returns button content that reads busy.value while composing, so the label switches between
 * "Creating..." and "Create account" whenever busy changes.
 */
internal fun SignupButtonLabel(busy: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    Text(if (busy.value) "Creating..." else "Create account")
}
