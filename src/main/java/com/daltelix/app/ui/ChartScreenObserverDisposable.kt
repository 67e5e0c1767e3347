/*
 * Result for a DisposableEffect that removes the lifecycle observer from its lifecycle when the
 * effect is disposed.
 */
package com.daltelix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ChartScreenObserverDisposable(
    private val lifecycle: androidx.lifecycle.Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
