/*
 * Defines one shared theme palette as named Compose colors, read as members of the object C, so
 * every color change happens in one place.
 */
package com.daltelix.app.ui

import androidx.compose.ui.graphics.Color

/** Theme palette. */
object C {
    val bg     = Color(0xFF0B0F16)
    val panel  = Color(0xFF111723)
    val card   = Color(0xFF131A27)
    val line   = Color(0xFF1A2230)
    val text   = Color(0xFFE2E8F0)
    val muted  = Color(0xFF94A3B8)
    val up     = Color(0xFF22C55E)
    val down   = Color(0xFFEF4444)
    val accent = Color(0xFF22D3EE)
    val warn   = Color(0xFFF59E0B)
    val field  = Color(0xFF0D131D)
}
