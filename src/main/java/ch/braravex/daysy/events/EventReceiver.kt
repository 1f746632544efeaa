/*
 * Receives calls from JavaScript as a React Native module named RNEventReceiver. Several methods
 * only log their arguments. Calls that change settings wrap their argument in a small Runnable and
 * post it to the UI thread, so every Preferences or FeatureFlags write runs there rather than on
 * the bridge thread that invoked the method. The settings-page and build-date methods answer
 * synchronously through a Callback or Promise.
 */
package ch.braravex.daysy.events

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.DateFormat

import ch.braravex.daysy.preferences.FeatureFlags
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.preferences.TemperatureUnit
import ch.braravex.daysy.preferences.TimeFormat

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil

import timber.log.Timber
import java.util.Date

class EventReceiver(reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val REACT_CLASS = "RNEventReceiver"
    }

    override fun getName() = REACT_CLASS

    /**
     * Only logs. This method and the other log-only methods below leave no state behind.
     */
    @ReactMethod
    fun reloadData(source: String?, params: ReadableMap?) {
        Timber.d("reloadData: $source, $params")
    }

    @ReactMethod
    fun temperatureUnitChanged(unit: String?) {
        // The string is mapped to a TemperatureUnit on the UI thread inside TemperatureUnitChange,
        // not here.
        UiThreadUtil.runOnUiThread(TemperatureUnitChange(unit))
    }

    @ReactMethod
    fun timeFormatChanged(format: String?) {
        UiThreadUtil.runOnUiThread(TimeFormatChange(format))
    }

    @ReactMethod
    fun firstDayOfWeekChanged(startSunday: Boolean?) {
        Timber.d("firstDayOfWeekChanged: $startSunday")
    }

    @ReactMethod
    fun temperatureReminderTimeChanged(reminderTime: String?) {
        Timber.d("temperatureReminderTimeChanged: $reminderTime")
    }

    @ReactMethod
    fun temperatureReminderStateChanged(enabled: Boolean?) {
        Timber.d("temperatureReminderStateChanged: $enabled")
    }

    @ReactMethod
    fun reminderSyncTimeChanged(time: String?) {
        Timber.d("reminderSyncTimeChanged: $time")
    }

    @ReactMethod
    fun reminderSyncStateChanged(enabled: Boolean?) {
        Timber.d("reminderSyncStateChanged: $enabled")
    }

    @ReactMethod
    fun isWhichTabDoubleTapped(isMicro: ReadableMap?) {
        Timber.d("isWhichTabDoubleTapped: $isMicro")
    }

    @ReactMethod
    fun showPredictionChanged(show: Boolean) {
        // Primitive Boolean, so JavaScript must pass a non-null value, unlike the nullable
        // handlers above.
        UiThreadUtil.runOnUiThread(ShowPredictionChange(show))
    }

    @ReactMethod
    fun setTemperatureCurveSetting(isTemperatureFirst: Boolean) {
        UiThreadUtil.runOnUiThread(TemperatureCurveChange(isTemperatureFirst))
    }

    @ReactMethod
    fun setStartDayOfFirstCycle(startDay: Int) {
        // The value is stored as given; no range check is applied to startDay.
        UiThreadUtil.runOnUiThread(StartDayChange(startDay))
    }

    // Opens the system settings page of this app
    @ReactMethod
    fun openBluetoothSettings(cb: Callback) {
        // With no foreground activity the callback receives false and nothing is started.
        val activity = currentActivity ?: return cb(false)

        try {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The "package:" URI selects this app's own details page in system settings.
                data = Uri.parse("package:" + reactApplicationContext.packageName)
            })
            // The callback gets true, false or an exception message, so the JavaScript side must
            // handle mixed argument types.
            cb(true)
        } catch (e: Exception) {
            // The message may be null, so the callback can receive null.
            cb(e.message)
        }
    }

    @ReactMethod
    fun getAppBuildDate(promise: Promise) {
        try {
            // Build time in epoch milliseconds
            val date = Date(1629384464557L)
            // DateFormat formats in the device's default time zone, so the resulting day can
            // differ between zones for the same stored instant.
            promise.resolve(DateFormat.format("yyyy-MM-dd", date).toString())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun partnerExportData(partnerExportData: ReadableMap) {
        UiThreadUtil.runOnUiThread(PartnerExportData(partnerExportData))
    }

    private class PartnerExportData(
        private val partnerExportData: ReadableMap
    ) : Runnable {
        override fun run() {
            Timber.d("partnerExportData: $partnerExportData")
            // Runs on the UI thread because partnerExportData posts this Runnable through
            // UiThreadUtil.
            FeatureFlags.exportPartnerData(partnerExportData)
        }
    }

    private class StartDayChange(private val startDay: Int) : Runnable {
        override fun run() {
            Preferences.startDayOfFirstCycle.set(startDay)
        }
    }

    private class TemperatureCurveChange(private val isTemperatureFirst: Boolean) : Runnable {
        override fun run() {
            Timber.d("setTemperatureCurveSetting: $isTemperatureFirst")
            // The JavaScript isTemperatureFirst value is stored under the temperatureCurveOn
            // preference.
            Preferences.temperatureCurveOn.set(isTemperatureFirst)
        }
    }

    private class TemperatureUnitChange(private val unit: String?) : Runnable {
        override fun run() {
            Timber.d("temperatureUnitChanged: $unit")

            // The match ignores case: "Celsius" or "CELSIUS" give true, while null, "fahrenheit"
            // or any other text give false.
            val celsius = unit?.let { "celsius".equals(it, true) } ?: false
            // Every value that is not celsius falls back to FARENHEIT, so an unknown unit string
            // never leaves the preference unchanged.
            val temperatureUnit = if (celsius) TemperatureUnit.CELSIUS else TemperatureUnit.FARENHEIT
            Preferences.temperatureUnit.set(temperatureUnit)
        }
    }

    private class TimeFormatChange(private val format: String?) : Runnable {
        override fun run() {
            Timber.d("timeFormatChanged: $format")
            // The comparison is exact and case-sensitive: only "12h" selects FORMAT_12, while
            // "12H", null or "24h" all select FORMAT_24.
            val timeFormat = if ("12h" == this.format)
                TimeFormat.FORMAT_12 else TimeFormat.FORMAT_24
            Preferences.timeFormat.set(timeFormat)
        }
    }

    private class ShowPredictionChange(private val show: Boolean) : Runnable {
        override fun run() {
            Timber.d("showPredictionChanged: $show")
            Preferences.showPrediction.set(show)
        }
    }

}
