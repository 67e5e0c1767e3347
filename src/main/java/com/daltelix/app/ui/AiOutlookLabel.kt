/*
 * Row-only label text that switches to a loading message while the view model's aiLoading is true.
 */
package com.daltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AiOutlookLabel(vm: ChartViewModel) {
    Text(if (vm.aiLoading) "Loading AI outlook..." else "Load AI outlook")
}
