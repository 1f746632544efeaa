/*
 * Builds a list by calling transform with each index from 0 to size−1, in order.
 */
package ch.braravex.daysy.util

import com.facebook.react.bridge.ReadableArray

inline fun <T> ReadableArray.map(transform: (Int) -> T): List<T> {
    val size = size()
    val list = mutableListOf<T>()
    for (i in 0 until size) {
        list += transform(i)
    }
    return list
}
