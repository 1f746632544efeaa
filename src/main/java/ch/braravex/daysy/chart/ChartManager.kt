/*
 * Connects a React Native chart component to the native ChartScreen view. React props arrive
 * through the @ReactProp setters and are parsed by NoteMapper into chart data. Most of the
 * resulting view updates are handed to initActions.runWhenReady rather than applied at once.
 * createViewInstance marks initActions not ready. Only updateCalendarConfig marks it ready again,
 * once the dateRange prop has supplied both months and the calendar config has been assigned.
 * startMonth and endMonth live on the manager rather than on a view, so every view created by this
 * manager shares them.
 */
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
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.kizitonwose.calendarview.utils.yearMonth
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import timber.log.Timber

/**
 * Daysy manager to handle properties
 */
class ChartManager(var callerContext: ReactApplicationContext) : SimpleViewManager<ChartScreen>() {

    /**
     * Receives the deferred view updates from the prop setters. Its readiness is reset for each
     * new view and set to true only in updateCalendarConfig.
     */
    private val initActions = DeferredActionQueue()
    private val noteMapper = NoteMapper()

    /**
     * Filled by setDateRange. updateCalendarConfig needs both this and endMonth to be non-null
     * before it builds a config.
     */
    private var startMonth : YearMonth? = null
    private var endMonth : YearMonth? = null

    companion object {
        /**
         * Name under which React Native looks up this view manager; getName returns it.
         */
        const val REACT_CLASS = "RCTDaysyChart"
    }

    override fun createViewInstance(context: ThemedReactContext): ChartScreen {
        val daysyChart = ChartScreen(context)
        // Initialisation process
        initActions.setReady(false)
        return daysyChart
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactProp(name = "isLoading")
    fun setLoading(view: ChartScreen, isLoading: Boolean) {
        Timber.d("isLoading: $isLoading")

        initActions.runWhenReady {
            view.loading = isLoading
        }
    }

    @ReactProp(name = "selectedDay")
    fun setSelectedDay(view: ChartScreen, value: String?) {
        Timber.d("setSelectedDay: $value")
        // Parsing happens right away, outside the deferred block. A value that fails to parse
        // falls back to today's date, so the scroll target is never missing.
        val day = try {
            LocalDate.parse(value)
        } catch (e : Exception) {
            LocalDate.now()
        }
        initActions.runWhenReady {
            view.scrollToDate(day)
        }
    }

    @ReactProp(name = "markedDates")
    fun setMarkedDates(view: ChartScreen, markedDays: ReadableMap) {

        // Returning early on an empty map keeps keys.first() and keys.last() below from being
        // called on an empty key list, where they would throw.
        if (markedDays.isEmpty()) {
            Timber.d("setMarkedDates: empty")
            return
        }

        val map = noteMapper.parseDays(markedDays)
        val keys = map.keys.toList()
        Timber.d("setMarkedDates: ${keys.first()} until ${keys.last()}")

        initActions.runWhenReady {
            // Receiving marked dates also clears the loading flag, independently of the isLoading
            // prop.
            view.loading = false
            view.fertilityInfos = map
        }
    }

    @ReactProp(name = "notes")
    fun setNotes(view: ChartScreen, notes: ReadableArray) {

        // Same guard as in setMarkedDates, so the first and last key lookups below never run on an
        // empty list.
        if (notes.size() == 0) {
            Timber.d("setNotes: empty")
            return
        }

        val dateNotes = noteMapper.parseFertilityNotes(notes)
        val keys = dateNotes.keys.toList()
        Timber.d("setNotes: ${keys.first()} until ${keys.last()}")

        initActions.runWhenReady {
            view.notes = dateNotes
        }
    }

    @ReactProp(name = "highLowAvgLineData")
    fun setHighLowAvgLineData(view: ChartScreen, highLowAvgLineData: ReadableArray) {
        Timber.d("setHighLowAvgLineData: $highLowAvgLineData")
        // Parsing runs immediately; only the assignment to the view goes through initActions.
        val list = noteMapper.parseTemperatureRanges(highLowAvgLineData)
        initActions.runWhenReady {
            view.highLowAvgLineData = list
        }
    }

    @ReactProp(name = "localeData")
    fun setLocaleData(view: ChartScreen, localeData: ReadableMap) {
        Timber.d("setLocaleData: $localeData")
        // Loaded into the shared Translations object at once, without going through initActions.
        Translations.load(localeData)
    }

    @ReactProp(name = "dateRange")
    fun setDateRange(view: ChartScreen, dateRange: ReadableArray) {
        Timber.d("setDateRange: $dateRange")

        // Exactly two entries are read as ISO start and end dates and reduced to their months. Any
        // other size, including empty, gives a three-month window around the current month; for
        // example, June gives May through July. A malformed date string here is not caught, unlike
        // in setSelectedDay.
        if (dateRange.size() == 2) {
            val start = LocalDate.parse(dateRange.getString(0))
            startMonth = start.yearMonth
            val end = LocalDate.parse(dateRange.getString(1))
            endMonth = end.yearMonth
        } else {
            val now = YearMonth.now()
            startMonth = now.minusMonths(1)
            endMonth = now.plusMonths(1)
        }
        updateCalendarConfig(view)
    }

    @ReactProp(name = "showingMonthDate")
    fun setShowingMonthDate(view: ChartScreen, monthDate: String) {
        Timber.d("setShowingMonthDate: $monthDate")
        // Set directly on the view, not through initActions. An empty string means the current
        // month.
        val date = if (monthDate.isNotEmpty()) LocalDate.parse(monthDate) else LocalDate.now()
        view.showingMonth = date.yearMonth
    }

    @ReactProp(name = "minDegree")
    fun setMinDegree(view: ChartScreen, degree: Float) {
        // Only logged; the value is not passed to the view.
        Timber.d("setMinDegree: $degree")
    }

    @ReactProp(name = "maxDegree")
    fun setMaxDegree(view: ChartScreen, degree: Float) {
        Timber.d("setMaxDegree: $degree")
    }

    @ReactProp(name = "screenMode")
    fun setScreenMode(view: ChartScreen, screenMode: String) {
        Timber.d("setScreenMode: $screenMode")

        initActions.runWhenReady {
            view.screenMode = screenMode
        }
    }

    private fun updateCalendarConfig(view: ChartScreen) {

        val start = startMonth
        val end = endMonth

        // Both bounds must be set. Until then the view gets no config and initActions stays not
        // ready. The config is assigned before setReady(true), with weeks starting on Monday.
        if (start != null && end != null) {
            view.calendarConfig = CalendarConfig(start, end, DayOfWeek.MONDAY)
            initActions.setReady(true)
        }
    }
}
