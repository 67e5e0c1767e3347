package com.daltelix.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Menu is closed before pendingPng(false) runs, so the dismiss path never leaves the menu open
 * while a job starts.
 */
class ChartCardPngDismissAction(private val pendingPng: (Boolean) -> Job, private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setMenuOpen(menu, false)
        pendingPng(false)
    }
}
