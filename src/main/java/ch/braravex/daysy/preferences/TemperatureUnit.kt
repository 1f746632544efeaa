/*
 * Temperature units, each with the letter shown as its symbol.
 */
package ch.braravex.daysy.preferences

enum class TemperatureUnit(val symbol: String) {
    CELSIUS("C"),
    FARENHEIT("F")
}
