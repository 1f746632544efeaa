/*
 * Process-wide table of translated strings filled from a React Native map. String values are
 * stored by key, arrays go into a separate table, and values of other types are ignored. A lookup
 * falls back to the key itself.
 */
package ch.braravex.daysy.model

import ch.braravex.daysy.util.keys
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

object Translations {
    val languages = arrayOf("en", "es", "de", "fr", "it")
    private val translations = hashMapOf<String, String>()
    private val arrayTranslations = hashMapOf<String, List<String>>()

    fun load(readableMap: ReadableMap) {
        // Keys in a new map overwrite earlier ones; keys absent from it keep their previous text.
        for (key in readableMap.keys()) {
            when (readableMap.getType(key)) {
                ReadableType.String -> {
                    // A null string is stored as an empty string.
                    translations[key] = readableMap.getString(key) ?: ""
                }
                ReadableType.Array -> {
                    val array = readableMap.getArray(key)!!
                    arrayTranslations[key] = (0 until array.size()).map {
                        array.getString(it) ?: ""
                    }
                }
                else -> {}
            }
        }
    }

    fun translate(key: String): String {
        // For example, translate("fertile") before any load returns "fertile".
        return translations[key] ?: key
    }
}
