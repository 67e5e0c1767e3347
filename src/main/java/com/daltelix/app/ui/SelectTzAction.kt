/*
 * Button callback bound to one time zone string, which it writes into tzState when invoked.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

class SelectTzAction(
    private val tz: String,
    private val tzState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setTzValue(tzState, tz)
    }
}
