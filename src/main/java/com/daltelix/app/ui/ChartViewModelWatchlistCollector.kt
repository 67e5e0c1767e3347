package com.daltelix.app.ui

/** Mirror the collected watchlist into the state. */
internal suspend fun ChartViewModel.collectWatchlist(values: List<String>) { watchlist = values }
