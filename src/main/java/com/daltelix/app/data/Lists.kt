package com.daltelix.app.data

/** List rules behind the recent and watch lists. */
object Lists {
    const val RECENT_MAX = 20

    /** [t] moves to the front without repeats; the list keeps the newest [RECENT_MAX]. */
    fun pushRecent(cur: List<String>, t: String): List<String> =
        (listOf(t) + cur.filter { it != t }).take(RECENT_MAX)

    /** Removes [t] when present, otherwise appends it. */
    fun toggle(cur: List<String>, t: String): List<String> =
        if (t in cur) cur - t else cur + t
}
