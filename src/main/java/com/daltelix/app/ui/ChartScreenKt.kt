/*
 * Renders one snapshot as a compact card: a header row that always shows direction, price, percent
 * change, readiness and confidence, with an optional expanded section below it. Whether the
 * section is expanded comes from the view model's dirOpen. Both the arrow and the confidence text
 * toggle it by calling setDir with the opposite value. The menu box only forwards taps to the
 * caller's onDrawer callback.
 */
package com.daltelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltelix.app.data.Snapshot
import com.daltelix.app.domain.Plain

// Card that shows the trade direction, the price, the change, the confidence and, when
// expanded, the reasons and the headline.
@Composable
private fun DirectionBlock(snap: Snapshot, model: ChartViewModel, onDrawer: () -> Unit) {
    val plan = snap.tradePlan
    // Readiness is decided by Plain.ready from the plan alone, and it only picks the READY or WAIT
    // pill further down.
    val ready = Plain.ready(plan)
    val tq = snap.price
    val direction = snap.direction

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .background(C.card, RoundedCornerShape(10.dp))
            .border(1.dp, C.line, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // direction / headline toggle
            Text(
                if (model.dirOpen) "▾" else "▸",
                color = C.muted,
                modifier = Modifier.clickable { model.setDir(!model.dirOpen) },
            )
            // A null direction falls back to the NEUTRAL label.
            Pill(direction ?: "NEUTRAL")

            // The live price is used only when the live feed's status is exactly "LIVE".
            // Otherwise, or when there is no live value, the last close from snap.price is shown.
            // Both can be null, and then Fmt.price receives null.
            val livePrice = model.live?.takeIf { it.status == "LIVE" }?.price
            val shown = livePrice ?: tq?.lastClose
            Text(
                com.daltelix.app.domain.Fmt.price(shown, snap),
                color = C.text, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            )
            tq?.changePct?.let { p ->
                val sign = if (p >= 0) "+" else ""
                Text(
                    "$sign${com.daltelix.app.domain.Fmt.num(p)}%",
                    color = if (p >= 0) C.up else C.down,
                    fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                )
            }
            Pill(if (ready) "READY" else "WAIT")

            // Reads as "72/100" for a confidence of 72, or "n/a" when it is null. weight(1f) lets
            // this text take the row's leftover width, which pushes the menu box to the row's end.
            Text(
                "conf ${snap.confidence?.let { "$it/100" } ?: "n/a"}",
                color = C.muted, fontSize = 11.sp,
                modifier = Modifier.weight(1f).clickable { model.setDir(!model.dirOpen) },
                maxLines = 1,
            )

            // menu button -> drawer
            Box(
                Modifier
                    .size(34.dp)
                    .border(1.dp, C.line, RoundedCornerShape(6.dp))
                    .clickable(onClick = onDrawer),
                contentAlignment = Alignment.Center,
            ) {
                // "Indicators" is the icon's content description, for accessibility services.
                Icon(Icons.Filled.Menu, "Indicators", tint = C.accent, modifier = Modifier.size(20.dp))
            }
        }

        if (model.dirOpen) {
            // Each plan reason is mapped through Plain.reason and the results are joined with ";
            // ", so two reasons A and B become "A; B".
            val reasons = plan?.reasons?.joinToString("; ") { com.daltelix.app.domain.Plain.reason(it) }.orEmpty()
            // With no plan or no reasons the joined string is empty, and the warning line is
            // skipped.
            if (reasons.isNotEmpty()) {
                Text(reasons, color = C.warn, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
            // The headline appears only when both text and its headline are present, and it is
            // capped at two lines.
            snap.text?.headline?.let {
                Text(it, color = C.muted, fontSize = 11.sp, maxLines = 2)
            }
        }
    }
}
