/*
 * Shared Compose building blocks for a dark UI: a Material3 theme wrapper, an image logo, and
 * small widgets (status pill, toggle chip, collapsible tile, muted text and a key/value row).
 * Every color here is read from fields of C, so changing a value there restyles each widget that
 * uses it. Tile keeps no state of its own: the caller owns the open flag and must pass back the
 * value it receives in onToggle before the tile will expand or collapse.
 */
package com.daltelix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltelix.app.R

@Composable
fun DalteLixTheme(content: @Composable () -> Unit) {
    // Only the listed roles come from C; darkColorScheme fills every other role with its own dark
    // defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary     = C.accent,
            onPrimary   = C.bg,
            secondary   = C.up,
            background  = C.bg,
            onBackground= C.text,
            surface     = C.panel,
            onSurface   = C.text,
            surfaceVariant = C.card,
            onSurfaceVariant = C.muted,
            error       = C.down,
            outline     = C.line,
        ),
        content = content
    )
}

@Composable
fun Logo(height: Dp = 30.dp, modifier: Modifier = Modifier) {
    // FillHeight scales the drawable to the requested height and lets its width follow the aspect
    // ratio.
    Image(
        painter = painterResource(R.drawable.daltelix_logo),
        contentDescription = "DalteLix",
        modifier = modifier.height(height),
        contentScale = ContentScale.FillHeight,
    )
}

@Composable
fun Pill(
    v: String?,
    modifier: Modifier = Modifier,
) {
    // A null value shows as "n/a", which matches no case below and so gets the neutral colors.
    val t = v ?: "n/a"
    // Matching runs on an uppercased copy, but the original text is displayed, so "beat" shows as
    // "beat" in the C.up colors. The border uses the same hue as the text at reduced alpha.
    val (fg, bd) = when (t.uppercase()) {
        "MISSED", "DOWN", "SHORT", "BEARISH" ->
            C.down to C.down.copy(alpha = .5f)
        "UP", "BEAT", "LONG", "READY", "BULLISH" ->
            C.up to C.up.copy(alpha = .5f)
        "LIVE" -> C.accent to C.accent.copy(alpha = .6f)
        "WAIT" -> C.warn to C.warn.copy(alpha = .5f)
        else -> C.muted to C.line
    }
    Text(
        text = t,
        modifier = modifier
            .border(1.dp, bd, RoundedCornerShape(50))
            .padding(horizontal = 7.dp, vertical = 1.dp),
        color = fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
    )
}

@Composable
fun Chip(
    text: String,
    on: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A selected chip is filled with C.accent and draws its label in C.bg so the text contrasts
    // with the fill.
    val bg = if (on) C.accent else C.field
    Box(
        modifier = modifier
            .background(bg, RoundedCornerShape(7.dp))
            .border(1.dp, if (on) C.accent else C.line, RoundedCornerShape(7.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label dims to 40 percent alpha only when the chip is both off and disabled; a
        // selected chip keeps its C.bg label even if disabled.
        Text(
            text = text,
            color = if (on) C.bg else if (enabled) C.muted else C.muted.copy(alpha = .4f),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/** Collapsible tile; the subtitle is shown only while collapsed. */
@Composable
fun Tile(
    title: String,
    open: Boolean,
    onToggle: (Boolean) -> Unit,
    sub: String = "",
    pill: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Padding is applied before the background, so it acts as an outer margin around the card
    // rather than inner spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 5.dp)
            .background(C.card, RoundedCornerShape(10.dp))
            .border(1.dp, C.line, RoundedCornerShape(10.dp))
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onToggle(!open) }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(if (open) "▾" else "▸", color = C.muted, fontSize = 13.sp)
            Column(Modifier.weight(1f)) {
                Text(title, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The subtitle shows only while the tile is collapsed and the subtitle is
                // non-empty, and it is clipped to one line.
                if (!open && sub.isNotEmpty()) {
                    Text(sub, color = C.muted, fontSize = 11.sp,
                        maxLines = 1)
                }
            }
            // The weighted title column takes the free width, which pushes the optional pill to
            // the right edge.
            pill?.invoke()
        }
        // Content is composed only while open, so any state it remembers is dropped each time the
        // tile collapses.
        if (open) {
            Column(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
                content()
            }
        }
    }
}

@Composable
fun Muted(text: String, size: Int = 12) {
    Text(text, color = C.muted, fontSize = size.sp)
}

@Composable
fun KV(k: String, v: String, color: Color = C.text) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 0.45/0.55 weights split the row width. Top alignment keeps the key level with the
        // first line of a value that wraps.
        Text(k, Modifier.weight(0.45f), color = C.muted, fontSize = 12.sp)
        Text(v, Modifier.weight(0.55f), color = color, fontSize = 12.sp,
            fontFamily = FontFamily.Monospace)
    }
}
