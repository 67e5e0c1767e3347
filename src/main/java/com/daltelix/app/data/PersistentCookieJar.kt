package com.daltelix.app.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookie jar that keeps the cookies as one raw `name=value; name2=value2` header in [store],
 * so a signed-in session survives a restart. A cookie the server expires is dropped.
 */
class PersistentCookieJar(private val store: CookieStore) : CookieJar {
    private val jar = LinkedHashMap<String, String>()

    init {
        for (pair in store.load().orEmpty().split("; ")) {
            val i = pair.indexOf('=')
            if (i > 0) jar[pair.substring(0, i)] = pair.substring(i + 1)
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        for (c in cookies) if (c.expiresAt <= now) jar.remove(c.name) else jar[c.name] = c.value
        store.save(jar.entries.joinToString("; ") { "${it.key}=${it.value}" }.ifEmpty { null })
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> = jar.map { (k, v) ->
        Cookie.Builder().name(k).value(v).hostOnlyDomain(url.host).path("/").build()
    }

    /** True when a cookie is saved (the session may still have expired on the server). */
    @Synchronized
    fun hasSession(): Boolean = jar.isNotEmpty()

    /** Forget every cookie, here and in [store]. */
    @Synchronized
    fun clear() {
        jar.clear()
        store.save(null)
    }
}
