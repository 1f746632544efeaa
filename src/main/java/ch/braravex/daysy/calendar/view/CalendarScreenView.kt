/*
 * Runs a calendar screen with a month grid, a one-row week strip and a pager of day cards, all fed
 * from one CalendarStore. Values pushed in from outside (config, fertility infos, notes, loading
 * flag, theme) go into the store or the views and trigger a rebind. Taps on day cells and card
 * swipes select an entity in the store. The listener registered with the store then moves the week
 * strip and cards, sets the back button text and emits SelectedDateChanged. Scrolling two or more
 * months away from the last requested point emits ReloadData, and every day cell gets its DayModel
 * from a per-CalendarDay cache that is emptied whenever entities change.
 */
package ch.braravex.daysy.calendar.view

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.R
import ch.braravex.daysy.calendar2.CardAdapter
import ch.braravex.daysy.calendar.model.CalendarMode
import ch.braravex.daysy.calendar.model.DayModel
import ch.braravex.daysy.calendar.model.MonthModel
import ch.braravex.daysy.common.MeasuringFrameLayout
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.common.observable.AttachedValueObserver
import ch.braravex.daysy.events.EventEmitter
import ch.braravex.daysy.events.EventType
import ch.braravex.daysy.model.CalendarConfig
import ch.braravex.daysy.model.CalendarStore
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.model.Translations
import ch.braravex.daysy.fertility.FertilityInformation
import ch.braravex.daysy.fertility.FertilityNote
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.util.dpToPx
import ch.braravex.daysy.util.fadeIn
import ch.braravex.daysy.util.fadeOut
import com.facebook.react.bridge.WritableNativeMap
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.model.ScrollMode
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.MonthHeaderFooterBinder
import com.kizitonwose.calendarview.utils.yearMonth
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle
import org.threeten.bp.temporal.ChronoUnit
import timber.log.Timber
import java.util.HashMap
import java.util.Locale
import kotlin.math.abs

/**
 * All child views come from R.layout.calendar_screen, inflated in init, so the lazy lookups below
 * only resolve after that inflate.
 */
class CalendarScreenView(context: Context) : MeasuringFrameLayout(context) {

    /**
     * A Runnable that is posted rather than called directly, so the week strip is redrawn only
     * after the scrollToDate queued just before it has run. It keeps a strong reference to the
     * screen until it runs.
     */
    private class MarkDateTask(
            private val date: LocalDate,
            private val view: CalendarScreenView
    ) : Runnable {

        override fun run() {
            view.markDateSelected(date)
        }

    }

    /**
     * The month headers build their MonthModel from this flag, and each day model gets it through
     * setLoading on bind. Changing it therefore forces a full rebind of the month adapter.
     */
    var loading = false
        set(value) {
            field = value
            notifyMonthAdapterChanged()
        }

    /**
     * A null value is stored but not applied, so the views keep the last non-null config.
     */
    var calendarConfig: CalendarConfig? = null
            set(value) {
                field = value
                if (value != null) {
                    updateCalendarConfig(value)
                }
            }


    /**
     * The new map is copied into the store and cells and cards are rebuilt from
     * entityStore.entities. A null value clears this field but leaves the store's previous map and
     * the views untouched.
     */
    var fertilityInfos: Map<LocalDate, FertilityInformation>? = null
        set(value) {
            field = value
            value ?: return

            entityStore.fertilityInfos = value
            updateEntities(entityStore.entities)
        }

    /**
     * This setter behaves like fertilityInfos: it feeds the store, rebuilds from the store's
     * entity list, and ignores null apart from storing it.
     */
    var notes: Map<LocalDate, FertilityNote>? = null
            set(value) {
                field = value
                value ?: return

                entityStore.fertilityNotes = value
                updateEntities(entityStore.entities)
            }

    /**
     * The title shows the "calendar" translation. A null value sets the title text to null.
     */
    var localeData: Translations? = null
        set(value) {
            field = value
            title.text = value?.translate("calendar")
        }

    /**
     * This listener is assigned in setupViews and registered with the store in init, so setupViews
     * must run first or the registration throws UninitializedPropertyAccessException.
     */
    private lateinit var onSelectedEntityListener: (DaysyEntity?) -> Unit
    private var calendarMode: CalendarMode = CalendarMode.MONTH
    /**
     * Holds one DayModel per CalendarDay and is cleared only in updateEntities.
     */
    private val dayModelCache = HashMap<CalendarDay, DayModel>()
    private val entityStore = CalendarStore()
    private val cardAdapter = CardAdapter()
    private val title by lazy { findViewById<TextView>(R.id.title) }
    private val calendarMonthView by lazy { findViewById<AutoWidthCalendarView>(R.id.calendarMonthView) }
    private val calendarWeekView by lazy { findViewById<AutoWidthCalendarView>(R.id.calendarWeekView) }
    private val back by lazy { findViewById<TextView>(R.id.back) }
    private val legend by lazy { findViewById<CalendarLegendView>(R.id.legend) }
    private val calendarContainer by lazy { findViewById<LinearLayout>(R.id.calendarContainer) }
    private val calendarMonthContainer by lazy { findViewById<FrameLayout>(R.id.calendarMonthContainer) }
    private val calendarWeekContainer by lazy { findViewById<LinearLayout>(R.id.calendarWeekContainer) }
    private val monthScrollIndicator by lazy { findViewById<MonthScrollIndicatorView>(R.id.monthScrollIndicator) }
    private val viewPagerCard by lazy { findViewById<ViewPager2>(R.id.viewPagerCard) }
    /**
     * The month around which data was last requested. Month scrolling compares against it to
     * decide when to emit ReloadData.
     */
    var showingMonth: YearMonth? = LocalDate.now().yearMonth
    /**
     * The week strip's counterpart to showingMonth. It is compared with the visible date in whole
     * months.
     */
    var showingDate = LocalDate.now()

    /**
     * Persisted to Preferences.themeName before recolouring. It is also the key into every
     * ThemeColors map used for parsing colours.
     */
    var screenMode: String = "dark"
        set(value) {
            field = value
            Preferences.themeName.set(value)
            applyScreenColors()
        }

    init {
        // The layout must be inflated before setupViews touches any lazy view property.
        inflate(context, R.layout.calendar_screen, this)

        setupViews()
        observeSettings()

        // The listener is registered only after setupViews has built it.
        entityStore.addListener(onSelectedEntityListener)
    }

    /**
     * Selects the date in the store, then switches to the week strip only when fertility infos
     * have been set and the month grid is showing. Otherwise the mode stays as it is.
     */
    fun selectDate(date: LocalDate) {
        entityStore.selectDate(date)

        if (entityStore.fertilityInfos != null && calendarMode == CalendarMode.MONTH) {
            setCalendarMode(CalendarMode.WEEK)
        }
    }

    /**
     * Used by the title click. It selects today in the store before switching, so
     * scrollWeekToSelected has a date to go to.
     */
    fun showWeekMode() {
        entityStore.selectToday()
        setCalendarMode(CalendarMode.WEEK)
    }

    private fun setupViews() {
        // Back button - Return to MonthView
        back.visibility = View.GONE
        back.setOnClickListener { setCalendarMode(CalendarMode.MONTH) }

        // Title - Opens Week View
        title.setOnClickListener {
            showWeekMode()
        }

        // The month grid and the week strip share one row height, so a day cell looks the same in
        // both.
        val dayHeight = dpToPx(70)

        // CalendarView - Month
        calendarMonthView.dayHeight = dayHeight
        calendarMonthView.monthPaddingTop = dpToPx(16)
        calendarMonthView.monthPaddingBottom = dpToPx(8)

        monthScrollIndicator.setup(calendarMonthView)
        updateMonthDayBinder()

        // CalendarView - Month headers
        setupMonthHeaderBinder()

        // CalendarView - Month - reload data when scrolled far away from the showing month
        calendarMonthView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The visible month is picked by scroll direction. When dy is 0 the first visible
                // month is used.
                val visibleMonth: YearMonth?

                if (dy > 0) {
                    // when swiping down, get last visible month
                    visibleMonth = calendarMonthView.findLastVisibleMonth()?.yearMonth
                } else {
                    // when swiping up, the first one
                    visibleMonth = calendarMonthView.findFirstVisibleMonth()?.yearMonth
                }

                if (visibleMonth != null) {
                    // For example, if showingMonth is month 3 and the last visible month is month
                    // 5, the gap is 2. showingMonth becomes month 5 and ReloadData carries the ISO
                    // string of day 1 of month 5. A gap of 1 does nothing.
                    if (abs(ChronoUnit.MONTHS.between(visibleMonth, showingMonth)) >= 2) {

                        Timber.d("onScrolled: reloading data for month $visibleMonth")

                        val start = visibleMonth.atDay(1).format(DateTimeFormatter.ISO_LOCAL_DATE)

                        showingMonth = visibleMonth
                        EventEmitter.emit(EventType.ReloadData, start)
                    }
                }
            }
        })

        // CalendarView - Week
        calendarWeekContainer.visibility = View.GONE
        calendarWeekView.dayHeight = dayHeight
        // One row, horizontal, paged and without range boundaries together turn the calendar view
        // into a week strip that snaps a page at a time.
        calendarWeekView.maxRowCount = 1
        calendarWeekView.orientation = RecyclerView.HORIZONTAL
        calendarWeekView.scrollMode = ScrollMode.PAGED
        calendarWeekView.hasBoundaries = false

        updateWeekDayBinder()

        calendarWeekView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The date is picked by swipe direction. When dx is 0 the last visible day is
                // used.
                var visibleDate: LocalDate? = null

                // when swiping left, get first visible date
                if (dx < 0) {
                    visibleDate = calendarWeekView.findFirstVisibleDay()?.date
                } else {
                    // when swiping right, get last visible date
                    visibleDate = calendarWeekView.findLastVisibleDay()?.date
                }

                if (visibleDate != null) {
                    // MONTHS.between counts whole months only, so a date one month and 29 days
                    // away gives 1 and does not reload. Two full months in either direction does.
                    if (abs(ChronoUnit.MONTHS.between(visibleDate, showingDate)) >= 2) {
                        val start = visibleDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
                        showingDate = visibleDate

                        EventEmitter.emit(EventType.ReloadData, start)
                    }
                }
            }
        })

        // ViewPagerCard - Day Cards
        viewPagerCard.setAdapter(cardAdapter)
        // Receives the store's selected entity. A null entity returns before anything is
        // published.
        onSelectedEntityListener = listener@{ entity ->

            Timber.d("onSelectedEntityChanged: $entity")
            entity ?: return@listener

            val date = entity.date

            // In week mode the strip scrolls smoothly to the date, redraws the highlight, updates
            // the back button text and pages the cards to selectedIndex with animation.
            if (calendarMode == CalendarMode.WEEK) {
                calendarWeekView.smoothScrollToDate(date)
                markDateSelected(date)
                updateBackButton(date)
                viewPagerCard.setCurrentItem(entityStore.selectedIndex, true)
            } else {
                // In month mode no cell highlight is kept, so the selected entity's isSelected
                // flag is cleared instead.
                entityStore.selectedEntity?.isSelected = false
            }

            // Runs for both modes, so the host is told about every non-null selection.
            publishSelectedDate(date)
        }

        viewPagerCard.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                Timber.d("ViewPagerCard.onPageSelected: $position")

                // Card positions map one to one onto entityStore.entities, because the same list
                // is handed to cardAdapter in updateEntities. Swiping a card therefore selects the
                // entity at that index.
                val entity = entityStore.entities.get(position)
                entityStore.selectEntity(entity)
            }
        })
    }

    private fun applyScreenColors() {
        // Each colour is looked up by screenMode and parsed with Color.parseColor. The indicator
        // background is set only when a resource exists for the mode.
        calendarContainer.setBackgroundColor(Color.parseColor(ThemeColors.backgroundColors[screenMode]))
        back.setTextColor(Color.parseColor(ThemeColors.textColors[screenMode]))
        back.compoundDrawablesRelative?.forEach { it?.setTint(Color.parseColor(ThemeColors.textColors[screenMode])) }
        legend.setDayColor(ThemeColors.textColors[screenMode])
        ThemeColors.indicatorBackgroundRes[screenMode]?.also { monthScrollIndicator.setBackgroundResource(it) }
        monthScrollIndicator.setTextColor(Color.parseColor(ThemeColors.textColors[screenMode]))
        title.setTextColor(Color.parseColor(ThemeColors.textColors[screenMode]))

        // The binders are installed again and the card adapter gets the new theme, so later binds
        // use the current screenMode colours.
        updateWeekDayBinder()
        updateMonthDayBinder()
        setupMonthHeaderBinder()
        cardAdapter.theme = screenMode
        notifyCardsChanged()
    }

    private fun updateWeekDayBinder() {
        // Week cells show the selection highlight. Month cells do not.
        calendarWeekView.dayBinder = object : DayBinder<DayViewHolder> {

            override fun bind(container: DayViewHolder, day: CalendarDay) {
                bindWeekDay(container, day)
            }

            override fun create(view: View): DayViewHolder {
                return createDayViewHolder(view)
            }

            private fun createDayViewHolder(view: View): DayViewHolder {
                val holder = DayViewHolder(view)
                // Tapping a week cell selects that cell's entity in the store. The entity can be
                // null when the model has no day data.
                view.setOnClickListener {
                    val entity = holder.getModel()?.getDayData()
                    entityStore.selectEntity(entity)
                }
                return holder
            }

            private fun bindWeekDay(container: DayViewHolder, calendarDay: CalendarDay) {
                val model = calendarDay.dayModelOf()
                container.bind(model)

                container.heartView.setColorFilter(Color.parseColor(ThemeColors.textColors[screenMode]))

                calendarDay.date.apply {
                    val entity = entityStore.selectedEntity

                    // The highlight is decided at bind time by comparing the cell's date with the
                    // store's selected entity. markDateSelected only triggers a rebind to refresh
                    // it.
                    if (this == entity?.date) {
                        container.dateText.setBackgroundResource(R.drawable.calendar_day_selected)
                        container.dateText.setTextColor(Color.WHITE)
                    } else {
                        container.dateText.setBackgroundResource(R.drawable.calendar_day_normal)
                        container.dateText.setTextColor(Color.parseColor(ThemeColors.textColors[screenMode]))
                    }
                }
            }
        }
    }

    private fun updateMonthDayBinder() {
        calendarMonthView.dayBinder = object : DayBinder<DayViewHolder> {

            override fun bind(container: DayViewHolder, day: CalendarDay) {
                bindMonthDay(container, day)
            }

            override fun create(view: View): DayViewHolder {
                return createDayViewHolder(view)
            }

            private fun createDayViewHolder(view: View): DayViewHolder {
                val holder = DayViewHolder(view)
                // A month tap selects the cell's entity and then switches to week mode.
                // scrollWeekToSelected then finds the newly selected date.
                view.setOnClickListener {
                    Timber.d("clicked day: ${holder.getModel()?.getDay()}")
                    holder.getModel()?.apply {
                        val entity = getDayData()

                        entityStore.selectEntity(entity)

                        setCalendarMode(CalendarMode.WEEK)
                    }
                }
                return holder
            }

            private fun bindMonthDay(container: DayViewHolder, calendarDay: CalendarDay) {
                val model = calendarDay.dayModelOf()
                container.bind(model)

                // Month cells always use the theme text colour, since month mode keeps no
                // highlighted day.
                container.dateText.setTextColor(Color.parseColor(ThemeColors.textColors[screenMode]))
                container.heartView.setColorFilter(Color.parseColor(ThemeColors.textColors[screenMode]))
            }
        }
    }

    private fun setupMonthHeaderBinder() {
        calendarMonthView.monthHeaderBinder = object : MonthHeaderFooterBinder<MonthViewHolder> {
            override fun bind(container: MonthViewHolder, month: CalendarMonth) {
                bindMonth(container, month)
            }

            override fun create(view: View): MonthViewHolder = MonthViewHolder(view)

            private fun bindMonth(container: MonthViewHolder, month: CalendarMonth) {
                // A new MonthModel is built on every bind, so a change to loading reaches the
                // headers once the adapter rebinds.
                val model = MonthModel(month, loading)
                container.monthText.setTextColor(Color.parseColor(ThemeColors.textColors[screenMode]))
                container.bind(model)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // as soon as the size is known, prefetch some view holders into the view pool
        prefetchViewHolders()
    }

    fun prefetchViewHolders() {
        // Run in background, provide proper viewPool to RecyclerView

        Thread() {
            calendarMonthView.adapter?.apply {
                // put 5 prepared view holders into the pool, which only the main thread may touch
                for (i in 1..5) {
                    // Holders of view type 0 are created off the main thread. onSizeChanged calls
                    // this on every size change, and each call adds five more holders to the pool.
                    val holder = createViewHolder(calendarMonthView, 0)
                    calendarMonthView.post { calendarMonthView.recycledViewPool.putRecycledView(holder) }
                }
            }
        }.start()
    }

    private fun updateCalendarConfig(config: CalendarConfig) {
        Timber.d("updateCalendarConfig: $config")

        entityStore.config = config

        // The current month is captured when the config arrives, not when applyConfig runs, and
        // the month grid scrolls to it rather than to the selection.
        val currentMonth = YearMonth.now()
        val startMonth = config.startMonth
        val endMonth = config.endMonth
        val firstDayOfWeek = config.firstDayOfWeek
        // Both views are set up with the same range and first day of week. The legend and entities
        // are refreshed afterwards so they match the new range.
        val applyConfig = {
            calendarMonthView.setup(startMonth, endMonth, firstDayOfWeek)
            calendarMonthView.scrollToMonth(currentMonth)
            calendarWeekView.setup(startMonth, endMonth, firstDayOfWeek)
            calendarMonthView.notifyCalendarChanged()

            updateLegend()
            updateEntities(entityStore.entities)
        }

        // if the calendar view is animating, apply the config once the animations are finished
        if (calendarMonthView.isAnimating) {
            // The RecyclerView API calls this listener once running animations finish. Posting
            // applyConfig then keeps setup out of the animator's callback.
            calendarMonthView.itemAnimator?.isRunning(object : RecyclerView.ItemAnimator.ItemAnimatorFinishedListener {
                override fun onAnimationsFinished() {
                    calendarMonthView.post(applyConfig)
                }
            })
        } else {
            applyConfig()
        }
    }

    /**
     * Every setter that changes the store's data ends here, so cells and cards always rebuild from
     * the same entity list.
     */
    private fun updateEntities(entities: List<DaysyEntity>) {
        Timber.d("updateEntities")

        // The cache is cleared before rebinding, otherwise cells would keep models built from the
        // old entities. Each dropped model's cell lets its new badge appear.
        dayModelCache.values.forEach { it.onRecycle?.invoke() }
        dayModelCache.clear()
        calendarMonthView.notifyCalendarChanged()
        calendarWeekView.notifyCalendarChanged()

        // The list order must match the store's indices, because selectedIndex and onPageSelected
        // both treat card positions as indices into entityStore.entities.
        cardAdapter.setEntities(entities)
        notifyCardsChanged()
    }

    private fun notifyCardsChanged() {
        cardAdapter.notifyDataSetChanged()
    }

    /**
     * Monitor user settings to easily react on changes.
     */
    private fun observeSettings() {
        // Any change to temperature unit, prediction display or time format only refreshes the
        // cards. Calendar cells are left as they are.
        Preferences.temperatureUnit.addObserver(AttachedValueObserver(this) { temperatureUnit ->
            Timber.d("temperatureUnit changed: $temperatureUnit")
            notifyCardsChanged()
        })
        Preferences.showPrediction.addObserver(AttachedValueObserver(this) { showPrediction ->
            Timber.d("showPrediction changed: $showPrediction")
            notifyCardsChanged()
        })

        // The time format preference is initialised from the context before its observer is
        // attached.
        Preferences.initTimeFormat(context)
        Preferences.timeFormat.addObserver(AttachedValueObserver(this) { timeFormat ->
            Timber.d("timeFormat changed: $timeFormat")
            cardAdapter.notifyDataSetChanged()
        })
    }

    private fun markDateSelected(date: LocalDate) {
        Timber.d("markDateSelected: date=$date")

        // Only the week strip is notified, because bindWeekDay is the only place that reads the
        // selection.
        calendarWeekView.notifyCalendarChanged()
    }

    /**
     * Converts a calendar day model to the UI day model.
     * The result is cached to avoid recomputation.
     */
    private fun CalendarDay.dayModelOf(): DayModel {

        // Models are cached per CalendarDay and built once with the entity found then. The
        // loading, mode and flagged fields are refreshed on every bind because they depend on
        // state that changes without clearing the cache.
        val model: DayModel? = dayModelCache.get(this)

        // On a cache miss the entity is looked up once by date. A missing entity is logged but its
        // model is still cached with a null entity until updateEntities clears the cache.
        val result = if (model == null) {
            val entity = entityStore.findEntity(this.date)

            if (entity == null) Timber.e("No entity found for date ${this.date}")
            DayModel(this, entity, calendarMode).apply {
                dayModelCache[this@dayModelOf] = this
            }
        } else model

        result.setLoading(loading)
        result.setMode(calendarMode)
        // A cell is flagged when its date equals today at bind time.
        result.setFlagged(this.date == LocalDate.now()) // today

        return result
    }

    /**
     * Stores the mode before applying it, because dayModelOf and the selection listener read
     * calendarMode.
     */
    private fun setCalendarMode(mode: CalendarMode) {
        this.calendarMode = mode
        applyCalendarMode(mode)
    }

    /**
     * Month mode shows the title and hides the back button. Week mode does the reverse and fills
     * the back button with the selected month's name.
     */
    private fun applyCalendarMode(mode: CalendarMode) {
        if (mode == CalendarMode.MONTH) {
            showMonthLayout()
            scrollMonthToSelected()
            title.visibility = View.VISIBLE
            back.visibility = View.GONE
        } else if (mode == CalendarMode.WEEK) {
            showWeekLayout()
            scrollWeekToSelected()
            title.visibility = View.GONE
            back.visibility = View.VISIBLE
            updateBackButtonForSelection()
        }
    }

    /**
     * Showing the month grid fades the containers and slides the cards 300 dp down.
     * setListener(null) drops any listener left on the shared view animator.
     */
    private fun showMonthLayout() {
        calendarMonthContainer.fadeIn()
        calendarWeekContainer.fadeOut()

        // animate the cards down using simple translation
        viewPagerCard.animate().translationY(dpToPx(300).toFloat()).setListener(null)
    }

    private fun showWeekLayout() {
        calendarWeekContainer.fadeIn()
        calendarMonthContainer.fadeOut()

        // The cards are first placed 300 dp down so they always slide up from the same start, even
        // if the month animation had not finished.
        viewPagerCard.setTranslationY(dpToPx(300).toFloat())
        viewPagerCard.animate().translationY(0f).setListener(null)
    }

    private fun scrollMonthToSelected() {
        entityStore.selectedEntity?.date?.apply {
            // The selected date's year and month give the month page to jump to. Nothing happens
            // when nothing is selected.
            val yearMonth = YearMonth.of(this.year, this.monthValue)
            calendarMonthView.scrollToMonth(yearMonth)
        }
    }

    private fun scrollWeekToSelected() {
        entityStore.selectedEntity?.date?.apply {
            calendarWeekView.scrollToDate(this)

            // Cards and strip jump without animation here, unlike the smooth moves in the
            // selection listener.
            viewPagerCard.setCurrentItem(entityStore.selectedIndex, false)

            // mark the date selected on the next run of the UI loop
            calendarWeekView.post(MarkDateTask(this, this@CalendarScreenView))
        }
    }

    private fun updateBackButtonForSelection() {
        entityStore.selectedEntity?.date?.apply { updateBackButton(this) }
    }

    private fun updateBackButton(date: LocalDate) {
        // The device locale is used only when its language is in Translations.languages. Otherwise
        // English month names are used.
        val locale = if (Locale.getDefault().language in Translations.languages) {
            Locale.getDefault()
        } else {
            Locale.ENGLISH
        }

        // The full month name, for example the name of month 5 in the chosen locale, becomes the
        // back button text.
        val monthName = date.month.getDisplayName(TextStyle.FULL, locale)

        Timber.d("updateBackButton: date=$date, monthName=$monthName")

        back.text = monthName
    }


    private fun updateLegend() {
        // The legend is updated only when the store holds a config with a first day of week.
        this.entityStore.config?.firstDayOfWeek?.apply {
            legend.setFirstDayOfWeek(this)
        }
    }

    private fun publishSelectedDate(date: LocalDate) {
        val data = WritableNativeMap()
        // LocalDate.toString gives ISO-8601 yyyy-MM-dd, which is the same format ReloadData uses
        // for its start date.
        data.putString("currentDate", date.toString())
        EventEmitter.emit(EventType.SelectedDateChanged, data)
    }

    private fun notifyMonthAdapterChanged() {
        // There is no effect until calendarMonthView has an adapter, which its setup call
        // installs.
        calendarMonthView.adapter?.notifyDataSetChanged()
    }
}
