/*
 * Menu action that closes the menu and shares the public chart URL for the snapshot's ticker and
 * timeframe as text, with a caption naming both.
 */
package com.daltelix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.Snapshot
import com.daltelix.app.share.ShareHelper

class ChartCardShareTextAction(
    private val ctx: Context,
    private val api: ApiClient,
    private val s: Snapshot,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setMenuOpen(menu, false)
        ShareHelper.shareText(ctx, api.publicChartUrl(s.displayTicker, s.timeframe), "${s.displayTicker} ${s.timeframe} chart")
    }
}
