/*
 * Button callback bound to one timeframe value, tf, which it writes into the timeframe state when
 * invoked.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

class SelectTimeframeAction(
    private val tf: String,
    private val timeframeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setTimeframeValue(timeframeState, tf)
    }
}
