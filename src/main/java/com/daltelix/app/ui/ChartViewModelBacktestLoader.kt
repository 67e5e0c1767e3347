package com.daltelix.app.ui

/** Load the basket backtest; keep the current value on failure. */
internal suspend fun ChartViewModel.loadBacktest() { api.backtest().getOrNull()?.let { backtest = it } }
