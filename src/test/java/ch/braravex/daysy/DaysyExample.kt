/*
 * Stands in for a React Native host in one Robolectric test. It creates every module and view
 * manager once, looks them up by name, resumes the context with an activity, then works through
 * the features in a fixed sequence. Each step hands over maps and arrays shaped like JS props and
 * lets the main looper run. It then either draws the screen to a PNG or taps a view as a user
 * would. Promises and events are only printed, never asserted, so a run is judged by its output
 * and its images.
 */
package ch.braravex.daysy

import android.app.Activity
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidkeystore.AndroidKeyStoreProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.calendar.CalendarManager
import ch.braravex.daysy.chart.ChartManager
import ch.braravex.daysy.chart.view.DaysyChartView
import ch.braravex.daysy.dataentry.DataEntryManager
import ch.braravex.daysy.datamigration.DataMigrationService
import ch.braravex.daysy.events.EventReceiver
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.timeline.TimelineManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeArray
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
import org.robolectric.annotation.Config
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
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DaysyExample {
    /**
     * Shared by every step, so the events printed at the end cover all of them.
     */
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val reactPackage = DaysyReactPackage()
    /**
     * associateBy keeps the last module of a repeated name, and getValue throws for a missing name
     * instead of returning null.
     */
    private val modules = reactPackage.createNativeModules(context).associateBy { it.name }
    private val managers = reactPackage.createViewManagers(context).associateBy { it.name }

    /**
     * Prints each outcome under the call's label, so the output shows which call ended how.
     */
    private fun promise(call: String) = object : Promise {
        override fun resolve(value: Any?) = println("$call resolved: $value")
        override fun reject(code: String?, message: String?) = println("$call rejected: $code $message")
        override fun reject(throwable: Throwable?) = println("$call rejected: $throwable")
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock, unlike draw.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dataMigration() {
        // As on a device: the platform's keystore is there, and the app is signed with its certificate.
        AndroidKeyStoreProvider.install()
        // SigningInfo offers no setter for its signatures, so its Robolectric shadow sets them;
        // any bytes serve as the certificate.
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("daysy app certificate".toByteArray()))) }
        // Changes the package info Robolectric keeps for this package, so later package manager
        // lookups see this signing info.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signing

        val migration = modules.getValue("DataMigrationService") as DataMigrationService
        // The sequence is set, load, reset, load under one name, so the two printed results show
        // the stored values before and after the reset.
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
        // Gives the context a current, resumed activity before any step needs one.
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())

        val receiver = modules.getValue("RNEventReceiver") as EventReceiver
        receiver.temperatureUnitChanged("fahrenheit")
        receiver.timeFormatChanged("12h")
        receiver.showPredictionChanged(true)
        receiver.setTemperatureCurveSetting(true)
        receiver.setStartDayOfFirstCycle(3)
        // Only protection is set, to false; FeatureFlags gives every key missing from the map its
        // default.
        receiver.partnerExportData(WritableNativeMap().apply { putBoolean("protection", false) })
        // Lets work posted to the main looper finish before the settings are read back.
        idle()
        println("settings: unit ${Preferences.temperatureUnit.value}, time ${Preferences.timeFormat.value}, " +
            "predictions ${Preferences.showPrediction.value}, curve ${Preferences.temperatureCurveOn.value}, " +
            "first cycle day ${Preferences.startDayOfFirstCycle.value}")
        receiver.openBluetoothSettings { println("openBluetoothSettings answered: ${it.toList()}") }
        receiver.getAppBuildDate(promise("getAppBuildDate"))
        migratableNotes()
        dataMigration()
        dataEntry()
        calendar()
        chart()
        timeline()
        deviceSync()

        // Runs work queued by the final steps before every recorded event is printed.
        idle()
        for ((name, payload) in context.emittedEvents) println("event $name: $payload")
    }

    /** The older app's stored files, written into the app's files folder, read by DaysyTTRS. */
    private fun migratableNotes() {
        // Writes three measurements and two notes for serial DY-0042. The notes are keyed to
        // measurements 2 and 3 by id, so measurement 1 has none, and note 3 has empty text with
        // coitus set.
        OlderAppFiles.write(context, "DY-0042",
            listOf(Triple(1, 20190304071500L, true), Triple(2, 20190305070000L, false), Triple(3, 20190306070000L, false)),
            listOf(Triple(2, "headache", false), Triple(3, "", true)))
        val ttrs = modules.getValue("DaysyTTRS") as RNDaysyTTRS
        // Asks with the serial the files were written for, then with another one, so the output
        // shows what a matching and a non-matching serial give.
        ttrs.getMigratableNotes("DY-0042", promise("getMigratableNotes(DY-0042)"))
        ttrs.getMigratableNotes("DY-0099", promise("getMigratableNotes(DY-0099)"))
    }

    // RCTDaysyEntry: a day's note on the period page, drawn; then the flow Medium is chosen.
    private fun dataEntry() {
        val manager = managers.getValue("RCTDaysyEntry") as DataEntryManager
        val screen = manager.showView(context)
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
        // A ViewPager2's first child is its inner RecyclerView, so a page's view comes from the
        // holder at its position; !! ends the run if that holder isn't bound.
        val period = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        // Picks the second button of the group by position, so reordering the layout's buttons
        // changes the flow chosen.
        period.findViewById<RadioGroup>(R.id.radioGroup).getChildAt(1).performClick()
        println("data entry: chose the flow Medium on the period page")
    }

    // Draws a screen, as its activity laid it out, to a PNG under target/.
    private fun draw(view: View, name: String) {
        // Moves the main looper's clock two seconds, running what was posted for that span, so
        // delayed updates are drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Width and height come from the last layout; a view still at zero size makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // A new bitmap starts transparent, so it is filled white for views that paint no
        // background.
        bitmap.eraseColor(Color.WHITE)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and target must exist or opening the
        // stream throws; PNG ignores the quality value.
        File("target/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("drew target/$name")
    }

    /** The shown cell of a day of the month, as a user would see and tap it. */
    private fun View.dayCell(day: Int): View? = when {
        // Searches depth first in child order, and the first match wins. getGlobalVisibleRect
        // skips dates scrolled off or hidden, but a visible day of a neighbouring month with the
        // same number is taken if it comes first.
        this is TextView && id == R.id.date && getGlobalVisibleRect(Rect()) && text.toString() == "$day" -> parent as View
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).dayCell(day) }
        else -> null
    }

    /** The example's days: a cycle of 29 days around today, measured up to today. */
    private fun days(today: LocalDate) = WritableNativeMap().apply {
        // Cycle day n falls on today plus n minus 15: day 1 is 14 days ago, day 15 is today and
        // day 29 is 14 days ahead.
        for (cycleDay in 1..29) {
            val date = today.plusDays(cycleDay - 15L)
            putMap("$date", WritableNativeMap().apply {
                putString("date", "$date")
                putInt("cycleDay", cycleDay)
                // Days 6 to 9 get phase 2, days 10 to 17 get 1 and all others get 0; the ranges
                // don't overlap.
                putInt("phase", when (cycleDay) { in 6..9 -> 2; in 10..17 -> 1; else -> 0 })
                putBoolean("menstruationForDisplay", cycleDay <= 5)
                putBoolean("ovulation", cycleDay == 14)
                putBoolean("coitus", cycleDay % 6 == 0)
                // Cycle days 16 to 29 lie after today and are predicted; today isn't.
                putBoolean("isPredicted", date.isAfter(today))
                putString("deviceType", "daysy2")
                if (!date.isAfter(today)) {
                    // Rises 0.4 after cycle day 14, plus 0.05 per remainder of the day divided by
                    // 3. Day 15 gives 36.3 + 0.4 + 0 = 36.7 at 06:45, and day 1 gives 36.35 at
                    // 06:31.
                    putDouble("temperature", 36.3 + (if (cycleDay > 14) 0.4 else 0.0) + cycleDay % 3 * 0.05)
                    putString("time", "06:${30 + cycleDay}")
                }
            })
        }
    }

    /** RCTDaysyCalendar with a month of days around today: the month calendar, then a tapped day's week and card. */
    private fun calendar() {
        val today = LocalDate.now()
        val manager = managers.getValue("RCTDaysyCalendar") as CalendarManager
        val view = manager.showView(context)
        val days = days(today)
        // One note on cycle day 1, 14 days ago, with menstruation and a flow level; one today with
        // text, coitus, protection and cervical fluid.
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
        draw(view, "calendar-month.png")

        println("tapping $today, then its card's note row")
        // showingMonthDate is today, so today's cell should be in the shown month; !! ends the run
        // if it isn't found.
        view.dayCell(today.dayOfMonth)!!.performClick()
        draw(view, "calendar-week.png")
        // The tapped day's card is the card pager's current item, reached through the pager's
        // inner RecyclerView.
        val cards = view.findViewById<ViewPager2>(R.id.viewPagerCard)
        ((cards.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(cards.currentItem)!!.itemView)
            .findViewById<View>(R.id.noteRow).performClick()
    }

    /** RCTDaysyChart with the example's days, their high and low levels, three days ago selected; then a tap on today in the chart. */
    private fun chart() {
        val today = LocalDate.now()
        val manager = managers.getValue("RCTDaysyChart") as ChartManager
        val view = manager.showView(context)
        val levels = WritableNativeArray().apply {
            // Inside the loop, days is each pair's LongRange and hides the days function. The
            // levels are 36.35 from 7 to 1 days ago, not high, and 36.75 from today to three days
            // ahead, high because it exceeds 36.5.
            for ((days, level) in listOf(-7L..-1L to 36.35, 0L..3L to 36.75)) pushMap(WritableNativeMap().apply {
                putString("startDay", "${today.plusDays(days.first)}"); putString("endDay", "${today.plusDays(days.last)}")
                putDouble("avgTemperature", level); putBoolean("isHigh", level > 36.5)
            })
        }
        manager.updateProperties(view, WritableNativeMap().apply {
            putMap("localeData", WritableNativeMap().apply { putString("measured", "Temperature") })
            putString("screenMode", "light")
            putArray("dateRange", WritableNativeArray().apply {
                pushString("${today.minusMonths(1).withDayOfMonth(1)}"); pushString("${today.plusMonths(2)}")
            })
            putString("showingMonthDate", "$today")
            putString("selectedDay", "${today.minusDays(3)}")
            putMap("markedDates", days(today))
            putArray("highLowAvgLineData", levels)
            putBoolean("isLoading", false)
        })
        draw(view, "chart.png")

        val chart = view.findViewById<DaysyChartView>(R.id.chartView)
        // The chart's x value for a day is taken as its epoch day, turned here into today's pixel
        // x.
        val x = chart.toPixelPoint(today.toEpochDay().toFloat(), 0f).x
        println("tapping today in the chart at x $x")
        // A down then an up at one point, both at time 0, make a tap at today's x and at
        // mid-height.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, chart.height / 2f, 0))
        }
        val cards = view.findViewById<ViewPager2>(R.id.viewPagerCard)
        draw(view, "chart-today.png")
        val card = (cards.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(cards.currentItem)!!.itemView
        println("chart: the cards stand on ${card.findViewById<TextView>(R.id.date).text}")
    }

    /** RCTDaysyTimeline with the example's days: the today page, then the visual pager moved to the chart page and to the coming days. */
    private fun timeline() {
        val today = LocalDate.now()
        val manager = managers.getValue("RCTDaysyTimeline") as TimelineManager
        val view = manager.showView(context)
        manager.updateProperties(view, WritableNativeMap().apply {
            putArray("dateRange", WritableNativeArray().apply {
                pushString("${today.minusMonths(1).withDayOfMonth(1)}"); pushString("${today.plusMonths(2)}")
            })
            putString("showingMonthDate", "$today")
            putMap("markedDates", days(today))
        })
        draw(view, "timeline.png")
        val cards = view.findViewById<ViewPager2>(R.id.viewPagerCard)
        // setCurrentItem on a ViewPager2 scrolls smoothly, and draw's two seconds let it settle;
        // the card pager's day is printed after each move.
        for ((page, name) in listOf(0 to "timeline-chart.png", 2 to "timeline-coming-days.png")) {
            view.findViewById<ViewPager2>(R.id.viewPagerVisual).currentItem = page
            draw(view, name)
            val card = (cards.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(cards.currentItem)!!.itemView
            println("timeline: page $page, the cards stand on ${card.findViewById<TextView>(R.id.date).text}")
        }
    }

    /** A sync with the device stand-in, the example playing the platform's part (DeviceHost). */
    private fun deviceSync() {
        // Plugs a headset, starts sync, runs the service and waits for the end, all through
        // DeviceHost; sync's promise prints the outcome.
        DeviceHost.plugHeadset(context, 1)
        (modules.getValue("DaysyTTRS") as RNDaysyTTRS).sync(0, false, promise("sync"))
        DeviceHost.runService(context)
        DeviceHost.awaitEnd(context)
    }
}
