package com.daltelix.app.ui

/** Mirror the collected recents into the state. */
internal suspend fun ChartViewModel.collectRecent(values: List<String>) { recent = values }
