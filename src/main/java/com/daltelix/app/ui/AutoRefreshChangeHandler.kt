/*
 * Callback that passes each toggled auto-refresh flag into autoState through setAutoRefreshValue.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

class AutoRefreshChangeHandler(
    private val autoState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        setAutoRefreshValue(autoState, it)
    }
}
