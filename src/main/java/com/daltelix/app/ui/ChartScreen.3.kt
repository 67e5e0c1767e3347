/*
 * Draws the symbol search bar of the chart screen: a monospace text field bound to the view
 * model's ticker, a Load button and an autocomplete list under them. The field's focus state is
 * kept locally and decides both the border colour and whether suggestions are ranked at all. The
 * Go key, the button and a tap on a suggestion all end in the same go call with the focus manager
 * and model. A tap on a suggestion writes the chosen symbol into the ticker first, so that call
 * sees the new value.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltelix.app.domain.Markets
import java.util.Locale

// ---------------- Shared widgets ----------------

@Composable
private fun SearchRow(model: ChartViewModel) {
    // Held in remember so it survives recomposition, and changed only by the field's focus
    // callback; when false the suggestion list is empty and no dropdown is drawn.
    var focused by remember { mutableStateOf(false) }
    // Read here, in the composable scope, because the click and keyboard lambdas below run outside
    // composition and cannot read a composition local themselves.
    val focusManager = LocalFocusManager.current
    // Ranked suggestions for the current query while the field is focused; the dropdown
    // below hides them once the exact symbol is typed.
    val suggestions = if (focused) Markets.rank(model.symbols, model.ticker) else emptyList()
    // Stacks the input row over the dropdown, so the suggestions push later content down rather
    // than floating over it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
    Row(Modifier, verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        val mono = TextStyle(color = C.text, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
        // Characters capitalization only affects the soft keyboard; the uppercase in onValueChange
        // still applies to pasted or hardware-keyboard text.
        val keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters, autoCorrect = false, imeAction = ImeAction.Go)
        // The IME Go action takes the same path as the Load button.
        val keyboardActions = KeyboardActions(onGo = { go(focusManager, model) })
        BasicTextField(
            value = model.ticker,
            onValueChange = { model.ticker = it.uppercase(Locale.ROOT).take(12) },
            textStyle = mono, singleLine = true,
            keyboardOptions = keyboardOptions, keyboardActions = keyboardActions,
            cursorBrush = SolidColor(C.accent),
            modifier = Modifier
                .weight(1f)
                .background(C.field, RoundedCornerShape(8.dp))
                .border(1.dp, if (focused) C.accent else C.line, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 9.dp)
                .onFocusChanged { focused = it.isFocused },
            decorationBox = { inner ->
                Box {
                    // The hint is drawn only while the ticker is empty, and inner() is still
                    // called so the cursor shows over it.
                    if (model.ticker.isEmpty()) Muted("Symbol (AAPL, BTC-USD, EURUSD, /ES)")
                    inner()
                }
            })
        // Disabled while model.busy, which blocks repeat loads from the button.
        Button(
            onClick = { go(focusManager, model) },
            enabled = !model.busy,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = C.up, contentColor = C.bg)
        ) { Text("Load", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    }
    // -------- autocomplete dropdown --------
    if (suggestions.isNotEmpty() && !(suggestions.size == 1 && suggestions[0].s == model.ticker)) {
        // Drawn only when there is at least one suggestion, and not when the sole suggestion
        // already equals the typed ticker.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .background(C.panel, RoundedCornerShape(8.dp))
                .border(1.dp, C.line, RoundedCornerShape(8.dp))
        ) {
            suggestions.forEach { s ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The ticker is set before go runs, so the load uses the tapped symbol
                            // and not the partial text.
                            model.ticker = s.s
                            go(focusManager, model)
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // A fixed 92 dp width lines up the name column across rows whatever the symbol
                    // length.
                    Text(
                        s.s,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold, color = C.text,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.width(92.dp)
                    )
                    // A missing name shows as empty text; weight(1f) gives the name the leftover
                    // width, and maxLines = 1 keeps each row one line high.
                    Text(
                        s.n.orEmpty(), color = C.muted, fontSize = 12.sp, maxLines = 1,
                        modifier = Modifier.weight(1f)
                    )
                    // Sits at the end of the row after the weighted name column.
                    Text(Markets.kindLabel(s), color = C.muted, fontSize = 10.sp)
                }
            }
        }
    }
    }
}
