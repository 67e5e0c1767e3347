package com.daltelix.app.data

/**
 * Tiny abstraction around the persisted raw cookie header.
 */
interface CookieStore {
    /**
     * Returns null when no cookie header has been saved.
     */
    fun load(): String?
    fun save(value: String?)
}
