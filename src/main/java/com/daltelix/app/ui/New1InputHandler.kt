/*
 * Text-field callback that stores each edit in new1State, keeping only its first 128 characters.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

class New1InputHandler(
    private val new1State: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setNew1Value(new1State, it.take(128))
    }
}
