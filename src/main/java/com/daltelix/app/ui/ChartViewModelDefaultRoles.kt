package com.daltelix.app.ui

import com.daltelix.app.domain.Roles

/** Write the default role toggles (phone or regular set) into the store. */
internal suspend fun ChartViewModel.applyDefaultRoles(isPhone: Boolean) {
    // Every known role gets an explicit entry, so toggles absent from the default set are stored
    // as false.
    val on = if (isPhone) Roles.PHONE_DEFAULT_ON else Roles.DEFAULT_ON
    store.setRoles(Roles.ROLES.keys.associateWith { it in on })
}
