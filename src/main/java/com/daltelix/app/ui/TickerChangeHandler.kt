/*
 * Ticker field callback: input is upper-cased and cut to 12 characters, so "brk.b" becomes
 * "BRK.B".
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

class TickerChangeHandler(
    private val tickerState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setTickerValue(tickerState, it.uppercase().take(12))
    }
}
