/*
 * Formats a HigherTf as its timeframe, one space, then its bias.
 */
package com.daltelix.app.ui

import com.daltelix.app.data.HigherTf

internal class HigherTfLabel : (HigherTf) -> CharSequence {
    override fun invoke(h: HigherTf): CharSequence = "${h.timeframe} ${h.bias}"
}
