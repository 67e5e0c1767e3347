/*
 * Text-field callback that stores each edit in curState, keeping only its first 256 characters.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

class CurInputHandler(
    private val curState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setCurValue(curState, it.take(256))
    }
}
