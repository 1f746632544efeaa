/*
 * Pairs a temperature unit with its axis tick values; the companion holds narrow and wide preset
 * scales for Celsius and Fahrenheit.
 */
package ch.braravex.daysy.chart.temperature

import ch.braravex.daysy.preferences.TemperatureUnit

class TemperatureScale(
    val unit: TemperatureUnit,
    val values: List<Float>
) {
    /**
     * min and max are the first and last entries, so values must be non-empty and sorted
     * ascending.
     */
    val min = values.first()
    val max = values.last()

    companion object {
        val celsiusNarrow = TemperatureScale(TemperatureUnit.CELSIUS, listOf(35.5f, 36f, 36.5f, 37f, 37.5f))
        val fahrenheitNarrow = TemperatureScale(TemperatureUnit.FARENHEIT, listOf(95.9f, 96.8f, 97.7f, 98.6f, 99.5f))
        val celsiusWide = TemperatureScale(TemperatureUnit.CELSIUS, listOf(35f, 35.5f, 36f, 36.5f, 37f))
        val fahrenheitWide = TemperatureScale(TemperatureUnit.FARENHEIT, listOf(95f, 95.9f, 96.8f, 97.7f, 98.6f))
    }
}
