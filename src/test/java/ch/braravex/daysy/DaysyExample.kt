package ch.braravex.daysy

import android.app.Activity
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.RadioGroup
import androidkeystore.AndroidKeyStoreProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.dataentry.DataEntryManager
import ch.braravex.daysy.datamigration.DataMigrationService
import ch.braravex.daysy.events.EventReceiver
import ch.braravex.daysy.preferences.Preferences
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.ThemedReactContext
import cz.selvinix.daysyview.b.OlderAppFiles
import cz.selvinix.daysyview.ttrs.RNDaysyTTRS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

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

    private fun dataMigration() {
        // As on a device: the platform's keystore is there, and the app is signed with its certificate.
        AndroidKeyStoreProvider.install()
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("daysy app certificate".toByteArray()))) }
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signing

        val migration = modules.getValue("DataMigrationService") as DataMigrationService
        migration.setKeyChainValues(WritableNativeMap().apply {
            putString("email", "anna@example.com")
            putString("devicePrivateKey", "device-private-key")
            putString("serverPublicKey", "server-public-key")
            putString("deviceType", "daysy")
            putString("deviceUUID", "5f0c9a1e-0d2b-4c53-9a7e-1b2f3c4d5e6f")
            putString("data", "{\"cycles\":3}")
        })
        migration.loadKeyChainValues("team", promise("loadKeyChainValues"))
        migration.resetKeyChainValues("team")
        migration.loadKeyChainValues("team", promise("loadKeyChainValues after reset"))
    }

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
        dataMigration()
        dataEntry(context.currentActivity!!)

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

    // RCTDaysyEntry: a day's note on the period page, drawn; then the flow Medium is chosen.
    private fun dataEntry(activity: Activity) {
        val manager = managers.getValue("RCTDaysyEntry") as DataEntryManager
        val screen = manager.createView(ThemedReactContext(context, activity))
        activity.setContentView(screen)
        manager.updateProperties(screen, WritableNativeMap().apply {
            putString("screenMode", "light")
            putString("selectedDay", "2026-03-02")
            putMap("selectedNote", WritableNativeMap().apply {
                putString("date", "2026-03-02")
                putInt("id", 42)
                putString("note", "Headache in the morning")
                putBoolean("coitus", false)
                putBoolean("menstruation", true)
                putInt("flowLevel", 1)
                putInt("cervicalFluid", 2)
            })
            putMap("selectedDayNoteEditableInfo", WritableNativeMap().apply { putString("date", "2026-03-02") })
            putString("selectedRow", "period")
        })
        idle()
        draw(screen, "data-entry.png")
        val pager = screen.findViewById<ViewPager2>(R.id.viewPager)
        val period = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        period.findViewById<RadioGroup>(R.id.radioGroup).getChildAt(1).performClick()
        println("data entry: chose the flow Medium on the period page")
    }

    // Lays the screen out at a phone's size (360 x 640 dp) and draws it to a PNG under target/.
    private fun draw(view: View, name: String) {
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 360, 640)
        val bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("drew target/$name")
    }
}
