package com.daltelix.app.chart

import androidx.compose.ui.graphics.Color

/** Label text drawn at a y position in a given colour. */
data class Tag(val y: Float, val text: String, val color: Color)
