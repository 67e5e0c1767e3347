/*
 * Draws the chart screen's top bar as one full-width row, taking its state from ChartViewModel and
 * its navigation from the caller's callbacks.
 */
package com.daltelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Header bar: logo, watchlist toggle for the shown ticker, and the watchlist and settings buttons.
@Composable
private fun Header(model: ChartViewModel, onWatchlist: () -> Unit, onSettings: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(C.panel).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Logo(28.dp)
        // The weighted spacer takes all the leftover width, so the logo stays at the left edge and
        // every button is pushed to the right.
        Spacer(Modifier.weight(1f))
        val ticker = model.snap?.displayTicker
        // When there is no snapshot or no display ticker, the star button is left out and only the
        // two navigation buttons show.
        if (ticker != null) {
            // Membership is checked again on each recomposition, and the icon, its description and
            // its tint all follow this one flag.
            val watched = ticker in model.watchlist
            // The lambda keeps the ticker read in this pass, so a tap toggles the ticker that was
            // on screen.
            IconButton(onClick = { model.toggleWatch(ticker) }) {
                Icon(
                    if (watched) Icons.Filled.Star else Icons.Outlined.Star,
                    contentDescription = if (watched) "Remove from watchlist" else "Add to watchlist",
                    tint = if (watched) C.warn else C.muted
                )
            }
        }
        // The watchlist and settings buttons only call the callbacks they are given; the caller
        // handles the navigation.
        IconButton(onClick = onWatchlist) { Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Watchlist", tint = C.muted) }
        IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = C.muted) }
    }
}
