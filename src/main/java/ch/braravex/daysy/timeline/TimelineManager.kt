/*
 * Exposes TimelineView to React Native as RCTDaysyTimeline and maps its props onto the view. Props
 * can arrive in any order. The marked dates and the showing month are passed to initActions, whose
 * ready flag is cleared when a view is created and set again only after a calendar config has been
 * built from the date range. One queue and one pair of month fields belong to the manager, so all
 * views it creates share them.
 */
package ch.braravex.daysy.timeline

import ch.braravex.daysy.model.CalendarConfig
import ch.braravex.daysy.model.NoteMapper
import ch.braravex.daysy.timeline.view.TimelineView
import ch.braravex.daysy.util.DeferredActionQueue
import ch.braravex.daysy.util.isEmpty

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.kizitonwose.calendarview.utils.yearMonth

import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import timber.log.Timber

class TimelineManager(
    var callerContext: ReactApplicationContext
) : SimpleViewManager<TimelineView>() {

    companion object {
        const val REACT_CLASS = "RCTDaysyTimeline"
    }

    /**
     * Kept between prop calls so updateCalendarConfig can combine both ends once dateRange has
     * been set.
     */
    private var startMonth: YearMonth? = null
    private var endMonth: YearMonth? = null
    private val initActions = DeferredActionQueue()

    override fun getName() = REACT_CLASS

    override fun createViewInstance(context: ThemedReactContext): TimelineView {
        return TimelineView(context).apply {
            // Resetting readiness for each new view makes work queued for it wait until that
            // view's calendar config is applied.
            initActions.setReady(false)
        }
    }

    @ReactProp(name = "markedDates")
    fun setMarkedDates(view: TimelineView, markedDays: ReadableMap) {
        // An empty map returns early, so the view keeps whatever fertility infos it already had.
        if (markedDays.isEmpty()) {
            Timber.d("setMarkedDates: empty")
            return
        }
        val fertilityInfos = NoteMapper().parseDays(markedDays)
        // The logged range depends on the key order that parseDays returns.
        val dayRange = fertilityInfos.keys.toList()
        Timber.d("setMarkedDates: ${dayRange.first()} until ${dayRange.last()}")
        initActions.runWhenReady {
            view.fertilityInfos = fertilityInfos
        }
    }

    @ReactProp(name = "dateRange")
    fun setDateRange(view: TimelineView, dateRange: ReadableArray) {
        Timber.d("setDateRange: $dateRange")
        // Exactly two entries are read as ISO dates, and only their year-month is kept. Any other
        // size gives the month before through the month after the current one, so for current
        // month M the range is M-1 to M+1.
        if (dateRange.size() == 2) {
            // LocalDate.parse accepts only ISO yyyy-MM-dd text and throws otherwise.
            val startDate = LocalDate.parse(dateRange.getString(0))
            startMonth = startDate.yearMonth
            val endDate = LocalDate.parse(dateRange.getString(1))
            endMonth = endDate.yearMonth
        } else {
            val now = YearMonth.now()
            startMonth = now.minusMonths(1)
            endMonth = now.plusMonths(1)
        }
        updateCalendarConfig(view)
    }

    @ReactProp(name = "showingMonthDate")
    fun setShowingMonthDate(view: TimelineView, monthDate: String) {
        Timber.d("setShowingMonthDate: $monthDate")
        val date = with(monthDate) {
            // An empty string falls back to today, so the current month is shown.
            if (isNotEmpty()) LocalDate.parse(this) else LocalDate.now()
        }
        initActions.runWhenReady {
            view.showingMonth = date.yearMonth
        }
    }

    private fun updateCalendarConfig(view: TimelineView) {
        // The config is built only once both months are set; until then the method returns without
        // marking the queue ready.
        val start = startMonth ?: return
        val end = endMonth ?: return
        view.calendarConfig = CalendarConfig(
            start,
            end,
            DayOfWeek.MONDAY
        )
        // Readiness is set only in this method, so queued prop actions wait until the calendar
        // config exists.
        initActions.setReady(true)
    }

}
