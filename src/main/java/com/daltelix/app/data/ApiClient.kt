package com.daltelix.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Converts a plain value into a JsonElement; other types fall back to their string form. */
internal fun jsonOf(v: Any?): JsonElement = when (v) {
    // Collections recurse element by element, so nested lists become nested arrays; maps and other
    // objects become a single string via toString.
    null -> JsonNull
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Collection<*> -> JsonArray(v.map { jsonOf(it) })
    else -> JsonPrimitive(v.toString())
}
