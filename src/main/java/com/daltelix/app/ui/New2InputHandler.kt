/*
 * Text-field callback that stores each edit in new2State, keeping only its first 128 characters.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.MutableState

class New2InputHandler(
    private val new2State: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setNew2Value(new2State, it.take(128))
    }
}
