/*
 * Clock formats with their time patterns for 12-hour or 24-hour display.
 */
package ch.braravex.daysy.preferences

enum class TimeFormat(val pattern: String) {
    FORMAT_12("hh:mm a"),
    FORMAT_24("HH:mm")
}
