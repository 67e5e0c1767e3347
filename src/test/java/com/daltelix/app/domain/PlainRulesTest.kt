/*
 * Checks that Glossary.plainReason turns the RR_BELOW_FLOOR code into plain words, keeping both
 * numbers, with or without an "rr" before them. It also checks that Plain.summaryLines suggests
 * WAIT for a READY plan whose only reason is that code.
 */
package com.daltelix.app.domain

import com.daltelix.app.data.Snapshot
import com.daltelix.app.data.TradePlan
import org.junit.Assert.assertEquals
import org.junit.Test

class PlainRulesTest {

    @Test fun theRewardFloorReasonKeepsItsNumbersAndAReadyPlanWithoutActionWaits() {
        val rr = "the reward is too small for the risk (12.60 vs needed 2.00)"
        assertEquals(rr, Glossary.plainReason("RR_BELOW_FLOOR (12.60 < 2.00)"))
        assertEquals(rr, Glossary.plainReason("RR_BELOW_FLOOR (rr 12.60 < 2.00)"))
        val plan = TradePlan(status = "READY", reasons = listOf("RR_BELOW_FLOOR (1.60 < 2.00)"))
        // Index 1 of the summary lines is the suggested-action line.
        val line = Plain.summaryLines(Snapshot(tradePlan = plan))[1]
        assertEquals("Suggested action: WAIT - the reward is too small for the risk (1.60 vs needed 2.00).", line)
    }
}
