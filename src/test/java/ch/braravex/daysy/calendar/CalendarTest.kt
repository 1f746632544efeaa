/*
 * Exercises the calendar screen through its view manager, shown in its own Robolectric activity.
 * Props go in as JS would send them, the main looper is advanced, and results are read from the
 * view tree and from the events recorded on the context. Each test gets a fresh instance and view,
 * but Preferences is shared, so the one change made to it is undone in finally.
 */
package ch.braravex.daysy.calendar

import android.graphics.Rect
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.R
import ch.braravex.daysy.showView
import ch.braravex.daysy.viewManager
import ch.braravex.daysy.calendar.model.CalendarMode
import ch.braravex.daysy.calendar.model.DayModel
import ch.braravex.daysy.calendar.view.DayViewHolder
import ch.braravex.daysy.common.BadgeDrawable
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.notes.style.FertilityColor
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.preferences.TemperatureUnit
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.kizitonwose.calendarview.CalendarView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.utils.yearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val manager = viewManager(context, "RCTDaysyCalendar") as CalendarManager
    private val view = manager.showView(context)
    private val firstOfMonth = LocalDate.now().withDayOfMonth(1)

    /**
     * Moves the clock one second, so delayed posts run as well as those already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun props(vararg props: Pair<String, Any>) = manager.updateProperties(view, map(*props))

    /**
     * Chooses the put by runtime type; anything else, a Long or Float included, is stored as its
     * toString.
     */
    private fun map(vararg entries: Pair<String, Any>) = WritableNativeMap().apply {
        for ((key, value) in entries) when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Double -> putDouble(key, value)
            is ReadableMap -> putMap(key, value)
            is ReadableArray -> putArray(key, value)
            else -> putString(key, value.toString())
        }
    }

    private fun range(first: LocalDate, last: LocalDate) = WritableNativeArray().apply {
        pushString("$first")
        pushString("$last")
    }

    private fun events(name: String) = context.emittedEvents.filter { it.key == name }.map { it.value }

    /** The on-screen cell of a day of the month, as a user sees and taps it. */
    private fun View.dayCell(day: Int): View? = when {
        // Same search as DaysyExample's dayCell: the first visible date with the day's number, in
        // child order.
        this is TextView && id == R.id.date && getGlobalVisibleRect(Rect()) && text.toString() == "$day" -> parent as View
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).dayCell(day) }
        else -> null
    }

    @Test
    fun monthCalendarShowsTheDaysAndATappedDayOpensItsWeekAndCard() {
        // Days 2, 3 and 4 of the current month, one to three days after the first.
        val (second, third, fourth) = (1L..3L).map { firstOfMonth.plusDays(it) }
        props(
            "dateRange" to range(firstOfMonth, firstOfMonth.plusMonths(2)),
            "weekStartDay" to "monday",
            "markedDates" to map(
                "$second" to map("date" to "$second", "phase" to 0, "menstruationForDisplay" to true),
                "$third" to map("date" to "$third", "phase" to 1, "coitus" to true, "temperature" to 36.5),
                "$fourth" to map("date" to "$fourth", "phase" to 2)),
            "notes" to WritableNativeArray().apply { pushMap(map("date" to "$third", "note" to "tired")) },
            "isLoading" to false)
        idle()

        // Phase 0 with menstruation gives green at the extra badge size, phase 1 gives red and
        // phase 2 gives yellow at the normal size. Only the third of these days, the coitus day,
        // shows the heart.
        for ((day, color, size) in listOf(Triple(second, FertilityColor.GREEN, R.dimen.badge_size_calendar_extra),
                Triple(third, FertilityColor.RED, R.dimen.badge_size_calendar),
                Triple(fourth, FertilityColor.YELLOW, R.dimen.badge_size_calendar))) {
            val cell = view.dayCell(day.dayOfMonth)!!
            val badge = cell.findViewById<ImageView>(R.id.circle).drawable as BadgeDrawable
            assertEquals(color, badge.badge!!.resolveColor())
            // intrinsicHeight is compared with the dimension converted to pixels.
            assertEquals(view.resources.getDimensionPixelSize(size), badge.intrinsicHeight)
            assertEquals(day == third, cell.findViewById<View>(R.id.heart).visibility == View.VISIBLE)
        }
        // Exactly one GetAppInstalledDate event has been emitted by this point.
        assertEquals(1, events("GetAppInstalledDate").size)

        // Preferences outlives the test, so Fahrenheit is set before try and set back to Celsius
        // in finally, even when an assertion fails.
        Preferences.temperatureUnit.value = TemperatureUnit.FARENHEIT
        try {
            view.dayCell(third.dayOfMonth)!!.performClick()
            idle()
            assertEquals(listOf("$third"), events("SelectedDateChanged").map { (it as ReadableMap).getString("currentDate") })
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.calendarWeekContainer).visibility)
            assertEquals(View.GONE, view.findViewById<View>(R.id.calendarMonthContainer).visibility)

            val cards = view.findViewById<ViewPager2>(R.id.viewPagerCard)
            assertEquals(2, cards.currentItem)
            val card = (cards.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView
            // 36.5 shown in Fahrenheit: 36.5 × 9 / 5 + 32 = 97.7, with two decimals and a degree
            // sign.
            assertEquals("97.70°", card.findViewById<TextView>(R.id.temperature).text.toString())
            card.findViewById<View>(R.id.noteRow).performClick()
        } finally {
            Preferences.temperatureUnit.value = TemperatureUnit.CELSIUS
        }
        // single() fails unless the note row emitted exactly one NotesClicked.
        val clicked = events("NotesClicked").single() as ReadableMap
        assertEquals(listOf("$third", "tired", "calendar"), listOf("currentDate", "note", "source").map { clicked.getString(it) })
    }

    @Test
    fun aDayCellBoundInWeekModeLosesItsWeekMarkWhenReboundWhileLoading() {
        // Inflated without a parent, so DayViewHolder.bind is tested on its own, outside the
        // calendar.
        val cell = LayoutInflater.from(view.context).inflate(R.layout.calendar_day, null)
        val holder = DayViewHolder(cell)
        val day = CalendarDay(firstOfMonth, DayOwner.THIS_MONTH)
        val entity = DaysyEntity(firstOfMonth).apply { isSelected = true }
        holder.bind(DayModel(day, entity, CalendarMode.WEEK))
        assertTrue(cell.isSelected)

        // The same entity, now in month mode while loading: rebinding must clear the selection the
        // week binding set and leave an onRecycle callback on the model.
        val loading = DayModel(day, entity, CalendarMode.MONTH).apply { setLoading(true) }
        holder.bind(loading)
        assertFalse(cell.isSelected)
        assertNotNull(loading.onRecycle)
    }

    @Test
    fun propsBeforeTheConfigWaitUntilDateRangeAndWeekStartDayAreSet() {
        val third = firstOfMonth.plusDays(2)
        // markedDates and selectedDay come before the config, and after dateRange alone
        // weekStartDay is still missing, so no SelectedDateChanged may be emitted yet.
        props("markedDates" to map("$third" to map("date" to "$third", "phase" to 1)), "selectedDay" to "$third")
        props("dateRange" to range(firstOfMonth, firstOfMonth.plusMonths(2)))
        idle()
        assertEquals(emptyList<Any?>(), events("SelectedDateChanged"))

        // The config is complete: the held props run in order, so the day with data opens its week.
        props("weekStartDay" to "sunday")
        idle()
        assertEquals(listOf("$third"), events("SelectedDateChanged").map { (it as ReadableMap).getString("currentDate") })
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.calendarWeekContainer).visibility)
    }

    @Test
    fun scrollingTheMonthsReloadsDataOnlyTwoOrMoreMonthsFromTheShowingMonth() {
        // The range covers six months on each side of this month.
        props("dateRange" to range(firstOfMonth.minusMonths(6), firstOfMonth.plusMonths(6)), "weekStartDay" to "monday",
            "showingMonthDate" to "$firstOfMonth")
        idle()
        val months = view.findViewById<CalendarView>(R.id.calendarMonthView)
        // Scrolling one month ahead emits no ReloadData; two months ahead emits one, whose payload
        // is that month's first day as a string.
        months.scrollToMonth(firstOfMonth.plusMonths(1).yearMonth)
        idle()
        assertEquals(emptyList<Any?>(), events("ReloadData"))

        months.scrollToMonth(firstOfMonth.plusMonths(2).yearMonth)
        idle()
        assertEquals(listOf<Any?>("${firstOfMonth.plusMonths(2)}"), events("ReloadData"))
    }
}
