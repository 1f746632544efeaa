package ch.braravex.daysy

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.calendar.CalendarManager
import ch.braravex.daysy.events.EventReceiver
import ch.braravex.daysy.preferences.Preferences
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.threeten.bp.LocalDate
import java.io.File
import java.time.Duration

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
        calendar()

        idle()
        for ((name, payload) in context.emittedEvents) println("event $name: $payload")
    }

    /** The shown cell of a day of the month, as a user would see and tap it. */
    private fun View.dayCell(day: Int): View? = when {
        this is TextView && id == R.id.date && getGlobalVisibleRect(Rect()) && text.toString() == "$day" -> parent as View
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).dayCell(day) }
        else -> null
    }

    /** RCTDaysyCalendar with a month of days around today: the month calendar, then a tapped day's week and card. */
    private fun calendar() {
        val qualifiers = RuntimeEnvironment.getQualifiers()
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-xxhdpi")
        val today = LocalDate.now()
        val manager = managers.getValue("RCTDaysyCalendar") as CalendarManager
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = manager.createView(ThemedReactContext(context, activity))
        activity.setContentView(view)
        val days = WritableNativeMap()
        for (cycleDay in 1..29) {
            val date = today.plusDays(cycleDay - 15L)
            days.putMap("$date", WritableNativeMap().apply {
                putString("date", "$date")
                putInt("cycleDay", cycleDay)
                putInt("phase", when (cycleDay) { in 6..9 -> 2; in 10..17 -> 1; else -> 0 })
                putBoolean("menstruationForDisplay", cycleDay <= 5)
                putBoolean("ovulation", cycleDay == 14)
                putBoolean("coitus", cycleDay % 6 == 0)
                putBoolean("isPredicted", date.isAfter(today))
                putString("deviceType", "daysy2")
                if (!date.isAfter(today)) {
                    putDouble("temperature", 36.3 + (if (cycleDay > 14) 0.4 else 0.0) + cycleDay % 3 * 0.05)
                    putString("time", "06:${30 + cycleDay}")
                }
            })
        }
        val notes = WritableNativeArray().apply {
            pushMap(WritableNativeMap().apply {
                putString("date", "${today.minusDays(14)}"); putBoolean("menstruation", true); putInt("flowLevel", 2)
            })
            pushMap(WritableNativeMap().apply {
                putString("date", "$today"); putString("note", "Slept badly, headache in the morning, long walk in the evening")
                putBoolean("coitus", true); putInt("protection", 1); putInt("cervicalFluid", 2)
            })
        }
        val words = listOf("calendar" to "Calendar", "cycle_day" to "Cycle day", "temperature" to "Temperature",
            "measurement_time" to "Measured at", "period" to "Period", "cervical_fluid" to "Cervical fluid",
            "sex_intercourse" to "Intercourse", "notes" to "Notes", "yes" to "Yes", "medium" to "medium",
            "protected" to "protected", "creamy" to "Creamy", "fertile" to "Fertile", "infertile" to "Not fertile",
            "fluctuating" to "Fluctuating", "ovulation" to "Ovulation", "predicted" to "Predicted")
        manager.updateProperties(view, WritableNativeMap().apply {
            putMap("localeData", WritableNativeMap().apply { for ((key, word) in words) putString(key, word) })
            putString("systemLocale", "en-US")
            putString("screenMode", "light")
            putArray("dateRange", WritableNativeArray().apply {
                pushString("${today.minusMonths(1).withDayOfMonth(1)}"); pushString("${today.plusMonths(2)}")
            })
            putString("weekStartDay", "monday")
            putString("showingMonthDate", "$today")
            putMap("markedDates", days)
            putArray("notes", notes)
            putBoolean("isLoading", false)
        })
        fun draw(name: String) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            view.draw(Canvas(bitmap))
            File("target/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("calendar screen drawn to target/$name")
        }
        draw("calendar-month.png")

        println("tapping $today, then its card's note row")
        view.dayCell(today.dayOfMonth)!!.performClick()
        draw("calendar-week.png")
        val cards = view.findViewById<ViewPager2>(R.id.viewPagerCard)
        ((cards.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(cards.currentItem)!!.itemView)
            .findViewById<View>(R.id.noteRow).performClick()
        RuntimeEnvironment.setQualifiers(qualifiers)
    }
}
