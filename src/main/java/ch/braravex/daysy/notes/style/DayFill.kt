/*
 * Fill styles for a day marker, chosen per day by DayStyle.resolveFill.
 */
package ch.braravex.daysy.notes.style

enum class DayFill {
    FILLED,
    OUTLINED,
    ANIMATED
}
