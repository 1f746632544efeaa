package ch.braravex.daysy

import android.app.Activity
import android.os.Looper
import ch.braravex.daysy.events.EventReceiver
import ch.braravex.daysy.preferences.Preferences
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import cz.selvinix.daysyview.b.OlderAppFiles
import cz.selvinix.daysyview.ttrs.DeviceHost
import cz.selvinix.daysyview.ttrs.RNDaysyTTRS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The example: plays React Native's part for DaysyReactPackage, as the app that registers it
 * would, on Robolectric's Android. Run it with `mvn -q test -Dtest=DaysyExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DaysyExample {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val reactPackage = DaysyReactPackage()
    private val modules = reactPackage.createNativeModules(context).associateBy { it.name }
    private val managers = reactPackage.createViewManagers(context).associateBy { it.name }

    private fun promise(call: String) = object : Promise {
        override fun resolve(value: Any?) = println("$call resolved: $value")
        override fun reject(code: String?, message: String?) = println("$call rejected: $code $message")
        override fun reject(throwable: Throwable?) = println("$call rejected: $throwable")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        println("native modules: ${modules.keys}")
        println("view managers: ${managers.keys}")
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())

        val receiver = modules.getValue("RNEventReceiver") as EventReceiver
        receiver.temperatureUnitChanged("fahrenheit")
        receiver.timeFormatChanged("12h")
        receiver.showPredictionChanged(true)
        receiver.setTemperatureCurveSetting(true)
        receiver.setStartDayOfFirstCycle(3)
        receiver.partnerExportData(WritableNativeMap().apply { putBoolean("protection", false) })
        idle()
        println("settings: unit ${Preferences.temperatureUnit.value}, time ${Preferences.timeFormat.value}, " +
            "predictions ${Preferences.showPrediction.value}, curve ${Preferences.temperatureCurveOn.value}, " +
            "first cycle day ${Preferences.startDayOfFirstCycle.value}")
        receiver.openBluetoothSettings { println("openBluetoothSettings answered: ${it.toList()}") }
        receiver.getAppBuildDate(promise("getAppBuildDate"))
        migratableNotes()
        deviceSync()

        idle()
        for ((name, payload) in context.emittedEvents) println("event $name: $payload")
    }

    /** The older app's stored files, written into the app's files folder, read by DaysyTTRS. */
    private fun migratableNotes() {
        OlderAppFiles.write(context, "DY-0042",
            listOf(Triple(1, 20190304071500L, true), Triple(2, 20190305070000L, false), Triple(3, 20190306070000L, false)),
            listOf(Triple(2, "headache", false), Triple(3, "", true)))
        val ttrs = modules.getValue("DaysyTTRS") as RNDaysyTTRS
        ttrs.getMigratableNotes("DY-0042", promise("getMigratableNotes(DY-0042)"))
        ttrs.getMigratableNotes("DY-0099", promise("getMigratableNotes(DY-0099)"))
    }

    /** A sync with the device stand-in, the example playing the platform's part (DeviceHost). */
    private fun deviceSync() {
        DeviceHost.plugHeadset(context, 1)
        (modules.getValue("DaysyTTRS") as RNDaysyTTRS).sync(0, false, promise("sync"))
        DeviceHost.runService(context)
        DeviceHost.awaitEnd(context)
    }
}
