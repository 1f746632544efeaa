/*
 * Checks the event modules the React package creates for JavaScript, looked up by their module
 * names. The settings calls on EventReceiver post their work to the main thread, so the tests idle
 * the main looper before reading Preferences or FeatureFlags. openBluetoothSettings answers its
 * callback straight away, and the emitter side is checked through the context's emittedEvents
 * list.
 */
package ch.braravex.daysy.events

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import ch.braravex.daysy.DaysyReactPackage
import ch.braravex.daysy.preferences.FeatureFlags
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.preferences.TemperatureUnit
import ch.braravex.daysy.preferences.TimeFormat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val modules = DaysyReactPackage().createNativeModules(context).associateBy { it.name }
    private val receiver = modules.getValue("RNEventReceiver") as EventReceiver

    @Test
    fun settingsFromJsReachThePreferencesOnTheUiThread() {
        val seen = mutableListOf<Any?>()
        // The observer records each new temperature unit it is told about.
        Preferences.temperatureUnit.addObserver({ seen += it })
        receiver.temperatureUnitChanged("fahrenheit")
        receiver.timeFormatChanged("12h")
        receiver.showPredictionChanged(false)
        receiver.setTemperatureCurveSetting(false)
        receiver.setStartDayOfFirstCycle(12)
        // Nothing has changed yet, because the setters post to the main looper instead of running
        // on the calling thread.
        assertTrue(seen.isEmpty())

        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one notification, since the unit changed once.
        assertEquals(listOf<Any?>(TemperatureUnit.FARENHEIT), seen)
        assertEquals(TimeFormat.FORMAT_12, Preferences.timeFormat.value)
        assertFalse(Preferences.showPrediction.value)
        assertFalse(Preferences.temperatureCurveOn.value)
        assertEquals(12, Preferences.startDayOfFirstCycle.value)

        // "Celsius" with a capital letter is read as CELSIUS.
        receiver.temperatureUnitChanged("Celsius")
        receiver.timeFormatChanged("24h")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TemperatureUnit.CELSIUS, Preferences.temperatureUnit.value)
        assertEquals(TimeFormat.FORMAT_24, Preferences.timeFormat.value)

        receiver.showPredictionChanged(true)
        receiver.setTemperatureCurveSetting(true)
        receiver.setStartDayOfFirstCycle(0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun partnerExportDataSetsTheFeatureFlags() {
        // Only two flags are sent. Menstruation is left out and reads as enabled afterwards.
        receiver.partnerExportData(WritableNativeMap().apply {
            putBoolean("coitus", false)
            putBoolean("noteData", false)
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(FeatureFlags.isCoitusEnabled())
        assertFalse(FeatureFlags.hasNoteData())
        assertTrue(FeatureFlags.isMenstruationEnabled())

        // An empty map turns coitus back on, so a missing key counts as enabled rather than
        // keeping the last value.
        receiver.partnerExportData(WritableNativeMap())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(FeatureFlags.isCoitusEnabled())
    }

    @Test
    fun openBluetoothSettingsAnswersItsCallback() {
        val answers = mutableListOf<Any?>()
        // With no current activity, the callback is answered false at once, before any looper
        // idling.
        receiver.openBluetoothSettings { args -> answers += args[0] }
        assertEquals(listOf<Any?>(false), answers)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Resuming the host makes the activity current, so the second call can open settings.
        context.onHostResume(activity)
        receiver.openBluetoothSettings { args -> answers += args[0] }
        assertEquals(listOf<Any?>(false, true), answers)
        // The started intent opens this app's details page in the system settings.
        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:" + context.packageName, intent.dataString)
    }

    @Test
    fun getAppBuildDateResolvesTheDate() {
        var result: Any? = null
        receiver.getAppBuildDate(object : Promise {
            override fun resolve(value: Any?) { result = value }
            override fun reject(code: String?, message: String?) = throw AssertionError(message)
            override fun reject(throwable: Throwable?) = throw AssertionError(throwable)
        })
        // The resolved value's text must match the whole pattern, and it is shown as the message
        // if it does not.
        assertTrue(result.toString(), Regex("2021-08-(19|20)").matches(result.toString()))
    }

    @Test
    fun emittedEventsReachJsUnderTheirTypeName() {
        // The emitter module is registered, although the test sends through the static
        // EventEmitter.emit.
        assertTrue(modules.containsKey("RNEventEmitter"))
        val payload = WritableNativeMap().apply { putString("currentDate", "2026-03-01") }
        EventEmitter.emit(EventType.SelectedDateChanged, payload)

        // single fails unless exactly one event was emitted. Its name is the event type's name.
        val (name, data) = context.emittedEvents.single()
        assertEquals("SelectedDateChanged", name)
        assertEquals(payload, data)
    }
}
