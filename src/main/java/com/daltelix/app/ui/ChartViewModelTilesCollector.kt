package com.daltelix.app.ui

/** Mirror the collected tiles into the state. */
internal suspend fun ChartViewModel.collectTiles(values: Map<String, Boolean>) { tiles = values }
