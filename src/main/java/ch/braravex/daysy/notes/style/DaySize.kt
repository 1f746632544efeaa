/*
 * Marker sizes, chosen per day by DayStyle.resolveSize.
 */
package ch.braravex.daysy.notes.style

enum class DaySize {
    SMALL,
    BIG,
    EXTRA
}
