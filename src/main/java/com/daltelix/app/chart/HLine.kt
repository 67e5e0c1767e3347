package com.daltelix.app.chart

/** Linea horizontal de precio con rol, trazo y etiqueta. */
data class HLine(val price: Double, val role: String, val dashed: Boolean, val tag: String)
