/*
 * Button callback that sets the session state to "extended" each time it is invoked.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

class SelectExtendedSessionAction(
    private val sessionState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setSessionValue(sessionState, "extended")
    }
}
