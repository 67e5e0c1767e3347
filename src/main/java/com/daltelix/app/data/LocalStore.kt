package com.daltelix.app.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * On-device persistence: watchlist, recent tickers, last selection, role choices, tile
 * choices and the drawer-directory collapse, all in one DataStore<Preferences>. Lists, maps
 * and the last selection are stored as JSON strings.
 */
private val Context.dataStore by preferencesDataStore(name = "chartiq")

class LocalStore(private val context: Context) {
    // These strings are the on-disk key names; renaming one orphans the saved value and readers
    // fall back to their defaults.
    private object K {
        val WATCH = stringPreferencesKey("watchlist")
        val RECENT = stringPreferencesKey("recent")
        val LAST = stringPreferencesKey("last")
        val ROLES = stringPreferencesKey("roles")
        val TILES = stringPreferencesKey("tiles")
        val DIR_OPEN = booleanPreferencesKey("dir_open")
    }

    /** Decodes [raw] with [f]; a missing value, a failed decode or a null result yields [fallback]. */
    private fun <T> decode(raw: String?, fallback: T, f: (String) -> T): T {
        if (raw == null) return fallback
        // A corrupt or shape-mismatched JSON string throws inside the decoder, and runCatching
        // turns that into the fallback, so one bad value never fails the whole flow.
        return runCatching { f(raw) }.getOrNull() ?: fallback
    }

    private val listSer = ListSerializer(String.serializer())
    private val boolMap = MapSerializer(String.serializer(), Boolean.serializer())

    // Every flow maps the whole preferences snapshot, so it re-emits whenever any key changes,
    // even an unrelated one.
    val watchlist: Flow<List<String>> = context.dataStore.data.map {
        decode(it[K.WATCH], emptyList()) { s -> apiJson.decodeFromString(listSer, s) }
    }
    val recent: Flow<List<String>> = context.dataStore.data.map {
        decode(it[K.RECENT], emptyList()) { s -> apiJson.decodeFromString(listSer, s) }
    }
    val roleChoices: Flow<Map<String, Boolean>> = context.dataStore.data.map {
        decode(it[K.ROLES], emptyMap()) { s -> apiJson.decodeFromString(boolMap, s) }
    }
    val tiles: Flow<Map<String, Boolean>> = context.dataStore.data.map {
        decode(it[K.TILES], emptyMap()) { s -> apiJson.decodeFromString(boolMap, s) }
    }

    /** Whether the drawer directory is expanded (default expanded). */
    val dirOpen: Flow<Boolean> = context.dataStore.data.map { it[K.DIR_OPEN] ?: true }

    // One-shot read of the current snapshot; later changes are not observed.
    suspend fun last(): Selection? =
        decode(context.dataStore.data.first()[K.LAST], null) { s ->
            apiJson.decodeFromString(Selection.serializer(), s)
        }

    suspend fun saveLast(sel: Selection) =
        context.dataStore.edit { it[K.LAST] = apiJson.encodeToString(Selection.serializer(), sel) }

    // Reading the current list inside edit makes each read-modify-write one serialized
    // transaction, so two quick calls cannot drop each other's ticker.
    suspend fun addRecent(t: String) = context.dataStore.edit {
        val cur = decode(it[K.RECENT], emptyList()) { s -> apiJson.decodeFromString(listSer, s) }
        it[K.RECENT] = apiJson.encodeToString(listSer, Lists.pushRecent(cur, t))
    }

    // Removing the key, rather than writing an empty list, still reads back as empty through the
    // decode fallback.
    suspend fun clearRecent() = context.dataStore.edit { it.remove(K.RECENT) }

    // Same pattern as addRecent: the decode and the write happen in one edit, so concurrent
    // toggles apply in order instead of the last write winning.
    suspend fun toggleWatch(t: String) = context.dataStore.edit {
        val cur = decode(it[K.WATCH], emptyList()) { s -> apiJson.decodeFromString(listSer, s) }
        it[K.WATCH] = apiJson.encodeToString(listSer, Lists.toggle(cur, t))
    }

    // Replaces the whole stored map; keys absent from m are dropped, not merged.
    suspend fun setRoles(m: Map<String, Boolean>) =
        context.dataStore.edit { it[K.ROLES] = apiJson.encodeToString(boolMap, m) }

    suspend fun setTiles(m: Map<String, Boolean>) =
        context.dataStore.edit { it[K.TILES] = apiJson.encodeToString(boolMap, m) }

    suspend fun setDirOpen(v: Boolean) = context.dataStore.edit { it[K.DIR_OPEN] = v }

    /**
     * Wipe every stored value EXCEPT those whose key satisfies [keep]; by default nothing
     * is kept.
     */
    suspend fun clearAll(keep: (Preferences.Key<*>) -> Boolean = { false }) =
        context.dataStore.edit {
            // collect the keys to drop first, then remove them
            for (key in it.asMap().keys.filter { k -> !keep(k) }) it.remove(key)
        }
}
