package com.daltelix.app.ui

/** Mirror the collected directory open flag into the state. */
internal suspend fun ChartViewModel.collectDirOpen(values: Boolean) { dirOpen = values }
