package com.daltelix.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Menu is closed before exportPng(false) runs, so the share path never leaves the menu open
 * while a job starts.
 */
class ChartCardPngShareAction(private val exportPng: (Boolean) -> Job, private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setMenuOpen(menu, false)
        exportPng(false)
    }
}
