package com.daltelix.app.ui

/** Mirror the collected role choices into the state. */
internal suspend fun ChartViewModel.collectRoleChoices(values: Map<String, Boolean>) { roleChoices = values }
