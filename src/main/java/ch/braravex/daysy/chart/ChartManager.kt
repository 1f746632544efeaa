package ch.braravex.daysy.chart

import ch.braravex.daysy.chart.view.ChartScreen
import ch.braravex.daysy.model.CalendarConfig
import ch.braravex.daysy.model.NoteMapper
import ch.braravex.daysy.model.Translations
import ch.braravex.daysy.util.DeferredActionQueue
import ch.braravex.daysy.util.isEmpty
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.a.a_2
import com.facebook.react.uimanager.ak
import org.b.a.c_2
import org.b.a.f_2
import org.b.a.p

/**
 * Daysy manager to handle properties
 */
class ChartManager(var callerContext: ReactApplicationContext) : SimpleViewManager<ChartScreen>() {

    /**
     * Holds view updates until both ends of the date range are known; a new view instance resets
     * it to not ready.
     */
    private val initActions = DeferredActionQueue()
    private val assembler = NoteMapper()

    private var startMonth : p? = null
    private var endMonth : p? = null

    companion object {
        const val REACT_CLASS = "RCTDaysyChart"
    }

    override fun createViewInstance(context: ak): ChartScreen {
        val daysyChart = ChartScreen(context)
        // Initialisation process
        initActions.setReady(false)
        return daysyChart
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    @a_2(a = "isLoading")
    fun setLoading(view: ChartScreen, isLoading: Boolean) {
        f.a.a_2.a("isLoading: $isLoading")

        initActions.runWhenReady {
            view.setLoading(isLoading)
        }
    }

    @a_2(a = "selectedDay")
    fun setSelectedDay(view: ChartScreen, rawstr: String?) {
        f.a.a_2.a("setSelectedDay: $rawstr")
        // An unparsable or null string falls back to the no-argument value instead of failing the
        // prop update.
        val day = try {
            f_2.a(rawstr)
        } catch (e : Exception) {
            f_2.a()
        }
        initActions.runWhenReady {
            view.scrollToDate(day)
        }
    }

    @a_2(a = "markedDates")
    fun setMarkedDates(view: ChartScreen, markedDays: ReadableMap) {

        // Returning early keeps first() and last() below from throwing on an empty result.
        if (isEmpty(markedDays)) {
            f.a.a_2.a("setMarkedDates: empty")
            return
        }

        val dateString = assembler.parseDays(markedDays)
        val dateStringArray = dateString.keys.toList()
        f.a.a_2.a("setMarkedDates: ${dateStringArray.first()} until ${dateStringArray.last()}")

        initActions.runWhenReady {
            // Marked dates arriving implies loading is over, so the spinner is cleared with the
            // same deferred step.
            view.setLoading(false)
            view.setFertilityInfos(dateString)
        }
    }

    @a_2(a = "notes")
    fun setNotes(view: ChartScreen, notes: ReadableArray) {

        // Empty arrays are ignored, so earlier notes stay on the view rather than being cleared.
        if (notes.size() == 0) {
            f.a.a_2.a("setNotes: empty")
            return
        }

        val dateNotes = assembler.parseFertilityNotes(notes)
        val dateStringArray = dateNotes.keys.toList()
        f.a.a_2.a("setNotes: ${dateStringArray.first()} until ${dateStringArray.last()}")

        initActions.runWhenReady {
            view.setNotes(dateNotes)
        }
    }

    @a_2(a = "highLowAvgLineData")
    fun setHighLowAvgLineData(view: ChartScreen, highLowAvgLineData: ReadableArray) {
        f.a.a_2.a("setHighLowAvgLineData: $highLowAvgLineData")
        val list = assembler.parseTemperatureRanges(highLowAvgLineData)
        initActions.runWhenReady {
            view.setHighLowAvgLineData(list)
        }
    }

    @a_2(a = "localeData")
    fun setLocaleData(view: ChartScreen, localeData: ReadableMap) {
        f.a.a_2.a("setLocaleData: $localeData")
        // Applied at once, not deferred, so translations are loaded before queued view updates
        // run.
        Translations.load(localeData)
    }

    @a_2(a = "dateRange")
    fun setDateRange(view: ChartScreen, dateRange: ReadableArray) {
        f.a.a_2.a("setDateRange: $dateRange")

        // Only an exact two-element array is read as start and end; any other size falls back to a
        // span of one month either side of now.
        if (dateRange.size() == 2) {
            val start = f_2.a(dateRange.getString(0))
            startMonth = com.kizitonwose.calendarview.b.a_2.a(start)
            val end = f_2.a(dateRange.getString(1))
            endMonth = com.kizitonwose.calendarview.b.a_2.a(end)
        } else {
            val now = p.a()
            startMonth = now.c(1)
            endMonth = now.a(1)
        }
        updateCalendarConfig(view)
    }

    @a_2(a = "showingMonthDate")
    fun setShowingMonthDate(view: ChartScreen, monthDate: String) {
        f.a.a_2.a("setShowingMonthDate: $monthDate")
        val date = if (monthDate.isNotEmpty()) f_2.a(monthDate) else f_2.a()
        // Not deferred: this runs even before the calendar config exists.
        view.setShowingMonth(com.kizitonwose.calendarview.b.a_2.a(date))
    }

    @a_2(a = "minDegree")
    fun setMinDegree(view: ChartScreen, degree: Float) {
        f.a.a_2.a("setMinDegree: $degree")
    }

    @a_2(a = "maxDegree")
    fun setMaxDegree(view: ChartScreen, degree: Float) {
        f.a.a_2.a("setMaxDegree: $degree")
    }

    @a_2(a = "screenMode")
    fun setScreenMode(view: ChartScreen, screenMode: String) {
        f.a.a_2.a("setScreenMode: $screenMode")

        initActions.runWhenReady {
            view.setScreenMode(screenMode)
        }
    }

    private fun updateCalendarConfig(view: ChartScreen) {

        val start = startMonth
        val end = endMonth

        // Readiness is set only once both months are known, which releases the queued actions.
        if (start != null && end != null) {
            // Weeks in the calendar start on Monday.
            view.setCalendarConfig(CalendarConfig(start, end, c_2.MONDAY))
            initActions.setReady(true)
        }
    }
}
