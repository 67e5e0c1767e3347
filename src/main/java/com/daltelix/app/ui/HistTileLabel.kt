/*
 * Builds "tag price: probability" text, formatting price with Fmt.num and pHit with Fmt.pct01
 * given 0.
 */
package com.daltelix.app.ui

import com.daltelix.app.data.PlanTargetProb
import com.daltelix.app.domain.Fmt

internal class HistTileLabel : (PlanTargetProb) -> CharSequence {
    override fun invoke(t: PlanTargetProb): CharSequence = "${t.tag} ${Fmt.num(t.price)}: ${Fmt.pct01(t.pHit, 0)}"
}
