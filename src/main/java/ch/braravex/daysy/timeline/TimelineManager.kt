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

import org.b.a.c_2
import org.b.a.f_2
import org.b.a.p

class TimelineManager(
    var callerContext: ReactApplicationContext
) : SimpleViewManager<TimelineView>() {

    companion object {
        const val REACT_CLASS = "RCTDaysyTimeline"
    }

    private var startMonth: p? = null
    private var endMonth: p? = null
    /**
     * Queues view updates until a calendar config exists, since the view cannot apply data before
     * that.
     */
    private val initActions = DeferredActionQueue()

    override fun getName() = REACT_CLASS

    override fun createViewInstance(context: ThemedReactContext): TimelineView {
        return TimelineView(context).apply {
            // Each new view resets readiness, so actions are deferred until a date range is
            // configured again.
            initActions.setIsReady(false)
        }
    }

    @ReactProp(name = "markedDates")
    fun setMarkedDates(view: TimelineView, markedDays: ReadableMap) {
        // An empty map is ignored, which also keeps first() and last() below from throwing.
        if (markedDays.isEmpty()) {
            f.a.a_2.a("setMarkedDates: empty")
            return
        }
        val fertilityInfos = NoteMapper().parseDays(markedDays)
        // The first and last keys are logged as the range, which assumes the parser returns days
        // in order.
        val dayRange = fertilityInfos.keys.toList()
        f.a.a_2.a("setMarkedDates: ${dayRange.first()} until ${dayRange.last()}")
        initActions.runWhenReady {
            view.setFertilityInfos(fertilityInfos)
        }
    }

    @ReactProp(name = "dateRange")
    fun setDateRange(view: TimelineView, dateRange: ReadableArray) {
        f.a.a_2.a("setDateRange: $dateRange")
        // Anything other than exactly two dates falls back to one month before through one month
        // after the current month.
        if (dateRange.size() == 2) {
            val startDate = f_2.a(dateRange.getString(0))
            startMonth = com.kizitonwose.calendarview.b.a_2.a(startDate)
            val endDate = f_2.a(dateRange.getString(1))
            endMonth = com.kizitonwose.calendarview.b.a_2.a(endDate)
        } else {
            val now = p.a()
            startMonth = now.c(1)
            endMonth = now.a(1)
        }
        updateCalendarConfig(view)
    }

    @ReactProp(name = "showingMonthDate")
    fun setShowingMonthDate(view: TimelineView, monthDate: String) {
        f.a.a_2.a("setShowingMonthDate: $monthDate")
        val date = with(monthDate) {
            // An empty string means today's date.
            if (isNotEmpty()) f_2.a(this) else f_2.a()
        }
        initActions.runWhenReady {
            view.setShowingMonth(com.kizitonwose.calendarview.b.a_2.a(date))
        }
    }

    private fun updateCalendarConfig(view: TimelineView) {
        // Both bounds must be set; otherwise readiness stays false and queued actions keep
        // waiting.
        val start = startMonth ?: return
        val end = endMonth ?: return
        view.setCalendarConfig(
            CalendarConfig(
                start,
                end,
                c_2.MONDAY
            )
        )
        // Readiness is set only after the config is applied, so deferred actions run against a
        // configured view.
        initActions.setIsReady(true)
    }

}
