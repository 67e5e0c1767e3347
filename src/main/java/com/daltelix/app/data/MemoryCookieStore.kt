/*
 * Keeps a single cookie string in one field that is shared by load and save.
 */
package com.daltelix.app.data

/** In-memory cookie store (process-lifetime). */
class MemoryCookieStore(private var cookieValue: String? = null) : CookieStore {
    override fun load(): String? = cookieValue
    /**
     * Saving null clears the stored value.
     */
    override fun save(value: String?) { cookieValue = value }
}
