/*
 * Composable adapter that renders IndicatorDrawer for the view model's snapshot, routing its
 * callbacks to the view model's role toggle, all-off and defaults, and closing the drawer in the
 * given coroutine scope.
 */
package com.daltelix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChartScreenIndicatorSheet(
    private val vm: ChartViewModel,
    private val shown: (String) -> Boolean,
    private val phone: Boolean,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
) {
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        IndicatorDrawer(
            vm.snap,
            { shown(it) },
            { r, on -> vm.setRole(r, on) },
            { vm.allOff() },
            { vm.defaults(phone) },
            { scope.launch { drawer.close() } },
        )
    }
}
