/*
 * Button callback that sets the session state to "regular" each time it is invoked.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

class SelectRegularSessionAction(
    private val sessionState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setSessionValue(sessionState, "regular")
    }
}
