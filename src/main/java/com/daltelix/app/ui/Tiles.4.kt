package com.daltelix.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltelix.app.data.Snapshot
import com.daltelix.app.domain.Fmt
import com.daltelix.app.domain.Glossary
import com.daltelix.app.domain.Plain

@Composable
private fun NewsTile(snapshot: Snapshot, open: Boolean, onToggle: (Boolean) -> Unit) {
    val news = snapshot.intel?.news
    val ctx = LocalContext.current
    val agg = news?.aggregate
    // Headline tone prefers the 7-day score, then 30-day, then 1-day.
    val headline = agg?.d7?.score ?: agg?.d30?.score ?: agg?.d1?.score
    Tile("News & Sentiment", open, onToggle,
        summary = if (news != null && news.items.isNotEmpty())
            "${Plain.toneWord(headline)} · ${news.items.size} headline${if (news.items.size == 1) "" else "s"}"
        else "n/a",
        badge = { if (headline != null) Pill(Plain.toneWord(headline).uppercase()) }) {
        // With an empty or missing feed the body shows a muted line and returns early, so the tone
        // row and the list are never drawn. While intel status is "PENDING" it reads as loading,
        // not as a failure reason.
        if (news == null || news.items.isEmpty()) { Muted(if (snapshot.intel?.status == "PENDING") "Loading news…" else "No news: ${Glossary.plainCode(news?.reason ?: news?.status ?: snapshot.intel?.reason ?: "n/a")}"); return@Tile }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // A window with no aggregate prints "n/a" with a count of 0. A non-negative score gets
            // an explicit "+", so 0.4 shows as "+0.4" and -0.2 keeps its own sign.
            listOf("1d" to agg?.d1, "7d" to agg?.d7, "30d" to agg?.d30).forEach { (label, sc) ->
                Text("$label ${sc?.score?.let { (if (it >= 0) "+" else "") + Fmt.num(it) } ?: "n/a"} (${sc?.n ?: 0})", color = toneOfScore(sc?.score), fontSize = 12.sp)
            }
        }
        val v = agg?.volume
        // The proxy note names the symbol the news was fetched under, and it appears only when
        // proxy is exactly true. A null proxy adds nothing.
        Muted("Tone: ${Plain.toneWord(headline)}. News volume 1d ${v?.last1d ?: "-"} vs ${v?.avgPerDay90d?.let { Fmt.num(it) } ?: "n/a"}/day${if (v?.spike == true) " · SPIKE" else ""}${if (news.proxy == true) " · news via ${news.symbol}" else ""}", size = 11)
        // Only the first 20 headlines get rows. The count in the summary is still the full list
        // size, so it can be larger than the number of rows shown.
        news.items.take(20).forEach { n ->
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clickable(enabled = n.url != null) { n.url?.let { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
                    .padding(vertical = 4.dp),
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text((n.sentiment?.score?.let { (if (it >= 0) "+" else "") + Fmt.num(it) } ?: "n/a") + "  ", color = toneOfScore(n.sentiment?.score), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    Text(n.title ?: "-", color = C.accent, fontSize = 12.sp)
                }
                Muted("${n.publisher ?: ""} · ${n.publishedEt ?: ""} ET", size = 10)
            }
        }
    }
}
