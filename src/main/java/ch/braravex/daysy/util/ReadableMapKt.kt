/*
 * Adds key listing, an emptiness check and optional getters to React Native's ReadableMap; each
 * getter returns null when the key is absent, otherwise the typed value.
 */
package ch.braravex.daysy.util

import com.facebook.react.bridge.ReadableMap

fun ReadableMap.keys(): Set<String> {
    val keys = HashSet<String>()
    val iterator = keySetIterator()
    // Collected into a HashSet, so the result has no defined order.
    while (iterator.hasNextKey()) keys += iterator.nextKey()
    return keys
}

fun ReadableMap.isEmpty() = !keySetIterator().hasNextKey()

fun ReadableMap.getOptionalBoolean(name: String): Boolean? =
        if (hasKey(name)) getBoolean(name) else null

fun ReadableMap.getOptionalString(name: String): String? =
        if (hasKey(name)) getString(name) else null

fun ReadableMap.getOptionalInt(name: String): Int? =
        if (hasKey(name)) getInt(name) else null

fun ReadableMap.getOptionalDouble(name: String): Double? =
        if (hasKey(name)) getDouble(name) else null
