/*
 * Callable that opens the drawer; because open suspends, it is launched in the given coroutine
 * scope.
 */
package com.daltelix.app.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChartScreenLaunchOpenDrawer(
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
) : () -> Unit {
    override fun invoke() {
        scope.launch { drawer.open() }
    }
}
