package com.daltelix.app.ui

/** Load the symbols; keep the current value on failure. */
internal suspend fun ChartViewModel.loadSymbols() { api.symbols().getOrNull()?.let { symbols = it } }
