package com.daltelix.app.chart

import com.daltelix.app.data.Bar
import com.daltelix.app.data.Snapshot
import java.time.ZoneId

// Data the host composable passes into the scene builder.
class ChartInput(
    val snap: Snapshot,
    val bars: List<Bar>,
    val closedCount: Int,
    val liveOn: Boolean,
    val livePrice: Double?,
    val shown: (String) -> Boolean,
    val phone: Boolean,
    val zone: ZoneId
)
