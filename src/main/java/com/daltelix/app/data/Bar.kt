/*
 * Holds one serializable record of five required numbers and two optional ones; fromRow builds it
 * from a positional list of nullable doubles.
 */
package com.daltelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Bar(
    val t: Long = 0,
    val o: Double = 0.0,
    val h: Double = 0.0,
    val l: Double = 0.0,
    val c: Double = 0.0,
    val v: Double? = null,
    val tc: Long? = null,
) {
    companion object {
        // Row layout: [t, o, h, l, c, v?, tc?]; the first five are required.
        fun fromRow(r: List<Double?>): Bar? {
            // A short row or any null among the first five entries rejects the whole row with
            // null.
            val t = r.getOrNull(0) ?: return null
            val o = r.getOrNull(1) ?: return null
            val h = r.getOrNull(2) ?: return null
            val l = r.getOrNull(3) ?: return null
            val c = r.getOrNull(4) ?: return null
            // toLong truncates toward zero, so t of 1.9 becomes 1.
            return Bar(
                t = t.toLong(),
                o = o,
                h = h,
                l = l,
                c = c,
                v = r.getOrNull(5),
                tc = r.getOrNull(6)?.toLong(),
            )
        }
    }
}
