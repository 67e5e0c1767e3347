/*
 * Menu action that closes the menu and shares the web chart URL, which also takes the snapshot's
 * session, as text captioned with ticker and timeframe.
 */
package com.daltelix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.Snapshot
import com.daltelix.app.share.ShareHelper

class ChartCardShareWebAction(
    private val ctx: Context,
    private val api: ApiClient,
    private val s: Snapshot,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setMenuOpen(menu, false)
        ShareHelper.shareText(ctx, api.webChartUrl(s.displayTicker, s.timeframe, s.session), "${s.displayTicker} ${s.timeframe}")
    }
}
