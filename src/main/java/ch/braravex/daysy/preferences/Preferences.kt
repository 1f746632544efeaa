/*
 * Holds app-wide display settings as observable values with defaults, kept in a single
 * process-wide object. The time format starts as null and is filled from the device's 24-hour
 * setting by initTimeFormat.
 */
package ch.braravex.daysy.preferences

import android.content.Context
import android.text.format.DateFormat
import ch.braravex.daysy.common.observable.ObservableValue

object Preferences {
    val temperatureUnit = ObservableValue(TemperatureUnit.CELSIUS)
    val timeFormat = ObservableValue<TimeFormat?>(null)
    val flagOne = ObservableValue(false)
    val wideTemperatureScale = ObservableValue(false)
    val startDayOfFirstCycle = ObservableValue(0)
    val showPrediction = ObservableValue(true)
    val temperatureCurveOn = ObservableValue(true)
    val showPastFertility = ObservableValue(true)
    val themeName = ObservableValue("light")

    fun initTimeFormat(context: Context) {
        // Only an unset value is filled, so a format chosen earlier is kept.
        if (timeFormat.value == null) {
            timeFormat.value = when {
                DateFormat.is24HourFormat(context) -> TimeFormat.FORMAT_24
                else -> TimeFormat.FORMAT_12
            }
        }
    }
}
