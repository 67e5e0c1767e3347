/*
 * Builds one ApiClient and one LocalStore when the process starts, and activities reach both
 * through the application object. The client's cookie jar keeps its cookies as one string under
 * "cookies" in the private "session" preferences, so a sign-in lasts across restarts.
 */
package com.daltelix.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.daltelix.app.data.ApiClient
import com.daltelix.app.data.CookieStore
import com.daltelix.app.data.LocalStore
import com.daltelix.app.data.PersistentCookieJar

/**
 * Owns the single ApiClient (and its persisted session cookies) and the
 * local store shared by all UI.
 */
class DalteLixApp : Application() {
    /**
     * Both properties are lateinit and are assigned only in onCreate, so reading them before that
     * throws.
     */
    lateinit var api: ApiClient
        private set
    lateinit var store: LocalStore
        private set

    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences("session", Context.MODE_PRIVATE)
        val jar = PersistentCookieJar(object : CookieStore {
            override fun load(): String? = prefs.getString("cookies", null)
            override fun save(value: String?) {
                prefs.edit().putString("cookies", value).apply()
            }
        })
        // A "daltelix.baseUrl" system property, when set, overrides the default host.
        api = ApiClient(System.getProperty("daltelix.baseUrl") ?: "https://www.daltelix.com", jar)
        store = LocalStore(this)
    }
}
