/*
 * Opens a NewsItem's url in whatever activity handles ACTION_VIEW, started from the held Context.
 */
package com.daltelix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.daltelix.app.data.NewsItem

internal class NewsOpenAction(private val ctx: Context, private val item: NewsItem) : () -> Unit {
    override fun invoke() {
        // Any failure, such as an unparsable url or no matching activity, is swallowed and nothing
        // opens.
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url)))
        }
    }
}
