/*
 * Menu action for saving the chart image: it closes the menu, then either requests storage write
 * permission on older Android versions or starts the export with true straight away.
 */
package com.daltelix.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Job

class ChartCardPngPermissionAction(
    private val ctx: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val exportPng: (Boolean) -> Job,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setMenuOpen(menu, false)
        // Before scoped storage, saving to the gallery needs the storage write permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            // This branch never calls exportPng, so any export after a grant depends on the
            // launcher's result callback.
            permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            // The returned Job is not kept.
            exportPng(true)
        }
    }
}
