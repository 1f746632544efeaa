/*
 * Exposes a native calendar view to React Native under REACT_CLASS and maps each JavaScript prop
 * to a setter on CalendarScreenView. Date range and week start day are kept in manager fields and
 * combined into a CalendarConfig once all three values are known. That call then marks the
 * deferred queue ready. Props that depend on the config go through that queue: loading, selection,
 * marked dates, notes, visible month and screen mode. Locale data and system locale are applied at
 * once, and when loading turns false the app's first install date is sent as an event.
 */
package ch.braravex.daysy.calendar

import android.content.pm.PackageManager
import android.text.format.DateFormat
import ch.braravex.daysy.calendar.view.CalendarScreenView
import ch.braravex.daysy.events.EventEmitter
import ch.braravex.daysy.events.EventType
import ch.braravex.daysy.model.CalendarConfig
import ch.braravex.daysy.model.NoteMapper
import ch.braravex.daysy.model.Translations
import ch.braravex.daysy.util.DateFormatter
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
import org.threeten.bp.format.DateTimeFormatter
import timber.log.Timber
import java.util.Date
import java.util.Locale

@Suppress("unused")
class CalendarManager(var callerContext: ReactApplicationContext) : SimpleViewManager<CalendarScreenView>() {

    /**
     * Set by setDateRange and null until that prop arrives; while it is null, updateCalendarConfig
     * builds no config.
     */
    private var startMonth: YearMonth? = null
    private var endMonth: YearMonth? = null
    /**
     * Set by setWeekStartDay; the third value updateCalendarConfig needs.
     */
    private var firstDayOfWeek: DayOfWeek? = null
    // Holds prop updates until the calendar config has been set
    private val initActions = DeferredActionQueue()


    override fun getName(): String {
        return REACT_CLASS
    }

    /**
     * The queue belongs to the manager rather than the view, so each new view resets readiness
     * until updateCalendarConfig succeeds again.
     */
    override fun createViewInstance(context: ThemedReactContext): CalendarScreenView {
        return CalendarScreenView(context).apply {
            // Calendar view is always initialized
            // Its the other props that are not set (they are being cached)
            initActions.setReady(false)
        }
    }

    @ReactProp(name = "isLoading")
    fun setLoading(view: CalendarScreenView, value: Boolean) {
        Timber.d("isLoading: " + value)
        initActions.runWhenReady {
            view.loading = value
            // This call returns early while value is true, so the install date is only emitted
            // when loading is false.
            emitAppInstalledDate(value)
        }
    }

    @ReactProp(name = "synchronizationDone")
    fun setSynchronizationDone(view: CalendarScreenView, value: Boolean) {
        // Only a true value has an effect; false does not leave week mode.
        if (!value)
            return
        initActions.runWhenReady {
            view.showWeekMode()
        }
    }

    @ReactProp(name = "selectedDay")
    fun setSelectedDay(view: CalendarScreenView, value: String?) {
        Timber.d("setSelectedDay: " + value)
        // Any parse failure, including a null or malformed string, falls back to today's date.
        val date = try {
            LocalDate.parse(value)
        } catch (e: Exception) {
            LocalDate.now()
        }
        initActions.runWhenReady { view.selectDate(date) }
    }

    @ReactProp(name = "weekStartDay")
    fun setWeekStartDay(view: CalendarScreenView, weekStartDay: String) {
        Timber.d("setWeekStartDay: " + weekStartDay)
        // Compares enum names case-insensitively, so "sunday" gives SUNDAY, while an abbreviation
        // such as "sun" matches nothing and falls back to MONDAY.
        firstDayOfWeek = DayOfWeek.values().singleOrNull { it.name.equals(weekStartDay, true) }
                ?: DayOfWeek.MONDAY
        updateCalendarConfig(view)
    }

    @ReactProp(name = "markedDates")
    fun setMarkedDates(view: CalendarScreenView, markedDays: ReadableMap) {
        // An empty map returns early, so existing marked dates on the view stay in place.
        if (markedDays.isEmpty()) {
            Timber.d("setMarkedDates: empty")
            return
        }
        val map = NoteMapper().parseDays(markedDays)
        val keys = map.keys.toList()
        Timber.d("setMarkedDates: ${keys.first()} until ${keys.last()}")
        // No loading if we have marked dates
        initActions.runWhenReady {
            // Marked dates clear the loading state even if isLoading was last set to true.
            view.loading = false
            view.fertilityInfos = map
        }
    }

    @ReactProp(name = "notes")
    fun setNotes(view: CalendarScreenView, notes: ReadableArray) {
        // An empty array returns early and leaves the current notes unchanged.
        if (notes.size() == 0) {
            Timber.d("setNotes: empty")
            return
        }
        val map = NoteMapper().parseFertilityNotes(notes)
        val keys = map.keys.toList()
        Timber.d("setNotes: ${keys.first()} until ${keys.last()}")
        initActions.runWhenReady { view.notes = map }
    }

    @ReactProp(name = "localeData")
    fun setLocaleData(view: CalendarScreenView, localeData: ReadableMap) {
        Timber.d("setLocaleData: $localeData")
        // Translations is a single shared object, so loading it replaces the strings for every
        // view before it is assigned to this one.
        Translations.load(localeData)
        view.localeData = Translations
    }

    @ReactProp(name = "dateRange")
    fun setDateRange(view: CalendarScreenView, dateRange: ReadableArray) {
        Timber.d("setDateRange: $dateRange")
        // Two entries are parsed as dates and reduced to their months, so a range of two dates in
        // different months spans both months. Any other size collapses the range to the current
        // month.
        if (dateRange.size() == 2) {
            startMonth = LocalDate.parse(dateRange.getString(0)).yearMonth
            endMonth = LocalDate.parse(dateRange.getString(1)).yearMonth
        } else {
            startMonth = YearMonth.now()
            endMonth = startMonth
        }
        updateCalendarConfig(view)
    }

    @ReactProp(name = "showingMonthDate")
    fun setShowingMonthDate(view: CalendarScreenView, monthDate: String) {
        Timber.d("setShowingMonthDate: $monthDate")
        // An empty string shows the current month.
        val date = monthDate.let { if (it.isNotEmpty()) LocalDate.parse(it) else LocalDate.now() }
        initActions.runWhenReady { view.showingMonth = date.yearMonth }
    }

    @ReactProp(name = "screenMode")
    fun setScreenMode(view: CalendarScreenView, screenMode: String) {
        Timber.d("setScreenMode: $screenMode")
        initActions.runWhenReady { view.screenMode = screenMode }
    }

    @ReactProp(name = "systemLocale")
    fun setSystemLocale(view: CalendarScreenView, systemLocale: String) {
        Timber.d("setSystemLocale: $systemLocale")
        // The locale goes into the shared DateFormatter object, and both formatters are rebuilt
        // because a DateTimeFormatter's locale is fixed when it is created.
        val locale = Locale.forLanguageTag(systemLocale)
        DateFormatter.locale = locale
        DateFormatter.dateFormatter = DateTimeFormatter.ofPattern("EEE dd MMM").withLocale(DateFormatter.locale)
        DateFormatter.dateFormatterWithYear = DateTimeFormatter.ofPattern("EEE dd MMM yyyy").withLocale(DateFormatter.locale)
    }

    /**
     * Does nothing until all three fields are set, so setDateRange and setWeekStartDay may arrive
     * in either order. After that, each call replaces the config and marks the queue ready again.
     */
    private fun updateCalendarConfig(view: CalendarScreenView) {
        val startMonth = startMonth ?: return
        val endMonth = endMonth ?: return
        val firstDayOfWeek = firstDayOfWeek ?: return
        view.calendarConfig = CalendarConfig(startMonth, endMonth, firstDayOfWeek)
        initActions.setReady(true)
    }

    private fun emitAppInstalledDate(isLoading: Boolean) {
        if (isLoading) {
            return
        }
        try {
            // firstInstallTime is in milliseconds since the epoch and is formatted as a yyyy-MM-dd
            // string. If the package is not found, the stack trace is printed and no event is
            // emitted.
            val packageInfo = callerContext.packageManager.getPackageInfo(callerContext.packageName, PackageManager.GET_PERMISSIONS)
            val date = DateFormat.format("yyyy-MM-dd", Date(packageInfo.firstInstallTime)).toString()
            EventEmitter.emit(EventType.GetAppInstalledDate, date)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }

    companion object {
        /**
         * Name React Native uses to find this view manager.
         */
        const val REACT_CLASS = "RCTDaysyCalendar"
    }
}
