/*
 * Shows a scrolling temperature chart above a pager of day cards, with one CalendarStore holding
 * the entity list and the selection for both. Calendar config, fertility information and notes are
 * assigned as properties; each feeds the store, then pushes the store's entities to the chart
 * and/or the cards. A page change in the pager selects the matching entity in the store, and the
 * store's listener moves the pager back to the selected index. Preference observers rebuild or
 * refresh the views when a setting changes, and orientation decides whether a static title or the
 * selected day's details are shown.
 */
package ch.braravex.daysy.chart.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.R
import ch.braravex.daysy.calendar2.CardAdapter
import ch.braravex.daysy.common.MeasuringFrameLayout
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.common.observable.AttachedValueObserver
import ch.braravex.daysy.model.CalendarConfig
import ch.braravex.daysy.model.CalendarStore
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.model.HighLowAvgLineData
import ch.braravex.daysy.model.Translations
import ch.braravex.daysy.fertility.FertilityInformation
import ch.braravex.daysy.fertility.FertilityNote
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.util.DateFormatter
import ch.braravex.daysy.util.ViewHelper
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import timber.log.Timber

class ChartScreen(context: Context) : MeasuringFrameLayout(context) {

    /**
     * Holds the last orientation seen, so that a configuration change only triggers work when the
     * orientation really differs.
     */
    private var orientation: Int = Configuration.ORIENTATION_PORTRAIT
    /**
     * Card positions are used as indexes into this store's entity list, so the cards must always
     * be built from this same list.
     */
    private val entitySelectionModel = CalendarStore()
    private val cardAdapter: CardAdapter = CardAdapter(emptyList(), "chart")

    /**
     * The layout must be inflated before anything else runs, because chartView and viewPager look
     * up views on every access. setupCardPager must also run before the listener is added at the
     * end, since it assigns the lateinit listener.
     */
    init {
        inflate(context, R.layout.chart_screen, this)
        findViewById<TextView>(R.id.date).text = Translations.translate("measured")
        setupCardPager()

        orientation = context.resources.configuration.orientation

        chartView.orientation = orientation

        chartView.entitySelectionModel = entitySelectionModel
        chartView.extraDays = 15
        chartView.renderDataEnabled = Preferences.temperatureCurveOn.value

        updateEntityInfo(entitySelectionModel.selectedEntity)

        chartView.onScrollListener = { entity -> updateEntityInfo(entity) }

        registerSettingListeners()
        entitySelectionModel.addListener(onSelectedEntityListener)
    }

    /**
     * The setter computes a reset flag that is true only when loading goes from true to false. For
     * example, true then false gives a reset and a pager resync, while false then false gives
     * none.
     */
    var loading: Boolean = false
        set(value) {
            val reset = !value && field
            field = value
            updateLoadingState(reset)
        }

    /**
     * A null config is stored but otherwise ignored, so the store keeps its previous config. A
     * non-null config always resets the chart.
     */
    var calendarConfig: CalendarConfig? = null
        set(value) {
            field = value
            value?.let {
                entitySelectionModel.config = it
                chartView.setEntities(entitySelectionModel.entities, true)
                syncCardPager()
            }
        }

    var fertilityInfos: Map<LocalDate, FertilityInformation>? = null
        set(value) {
            // The chart is reset only when infos arrive while the previous value was null, which
            // covers the first load. Later updates keep the chart's current position.
            val reset = field == null
            field = value
            value?.let {
                entitySelectionModel.fertilityInfos = it
                chartView.setEntities(entitySelectionModel.entities, reset)
                syncCardPager()
            }
        }

    var notes: Map<LocalDate, FertilityNote>? = null
        set(value) {
            field = value
            value?.let {
                entitySelectionModel.fertilityNotes = it
                // Notes only affect the cards; the chart's entities are not re-sent.
                updateCards(entitySelectionModel.entities)
            }
        }

    fun scrollToDate(date: LocalDate) {
        // Posting defers the selection until after the work already queued on the view, so it runs
        // once the view is ready.
        post {
            entitySelectionModel.selectDate(date)
        }
    }

    var showingMonth: YearMonth? = null
        set(value) {
            field = value
            chartView.showingMonth = value
        }
    var highLowAvgLineData: List<HighLowAvgLineData>? = null
        set(value) {
            field = value
            chartView.highLowAvgLineData = value
        }

    /**
     * Neither getter caches its result; each access performs a fresh view lookup.
     */
    private val chartView: DaysyChartView
        get() = findViewById(R.id.chartView)
    private val viewPager: ViewPager2
        get() = findViewById(R.id.viewPagerCard)

    private lateinit var onSelectedEntityListener: (DaysyEntity?) -> Unit

    private fun setupCardPager() {
        viewPager.adapter = cardAdapter
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                Timber.d("ViewPagerCard.onPageSelected: $position")
                // With the pager starting on page 0, selecting there would override a selection
                // set before the first sync; a page reached by a scroll is always selected.
                if (position == 0 && viewPager.scrollState == ViewPager2.SCROLL_STATE_IDLE) {
                    // the first page does not change the selection
                } else {
                    // The position maps straight to the store's entity at the same index, because
                    // updateCards receives that exact list.
                    val entity = entitySelectionModel.entities[position]
                    entitySelectionModel.selectEntity(entity)
                }
            }
        })
        // When the store's selection changes, the pager moves to the selected index with the
        // default animation. This is skipped during a fake drag, so a drag already under way is
        // not overridden.
        onSelectedEntityListener = { selected ->
            Timber.d("onSelectedEntityChanged: $selected")
            val index = entitySelectionModel.selectedIndex
            if (!viewPager.isFakeDragging) {
                Timber.d("onSelectedEntityChanged: card setCurrentItem: $index")
                viewPager.setCurrentItem(index)
            }
        }
    }

    private fun syncCardPager() {
        // The selected index is read before the cards are rebuilt. An index of -1 means nothing is
        // selected and leaves the pager where it is; otherwise the pager jumps there without
        // animation.
        val index = entitySelectionModel.selectedIndex
        updateCards(entitySelectionModel.entities)
        if (index != -1) {
            Timber.d("updateViewPager setCurrentItem: $index")
            viewPager.setCurrentItem(index, false)
        }
    }

    private fun updateCards(entities: List<DaysyEntity>) {
        cardAdapter.setEntities(entities)
        cardAdapter.notifyDataSetChanged()
    }

    /**
     * A unit change re-sends entities with a chart reset, while a prediction change re-sends them
     * and keeps the chart's position.
     */
    private fun registerSettingListeners() {
        Preferences.temperatureUnit.addObserver(
            AttachedValueObserver(this) { temperatureUnit ->
                Timber.d("temperatureUnit changed: $temperatureUnit")
                chartView.setEntities(entitySelectionModel.entities, true)
                cardAdapter.notifyDataSetChanged()
            },
        )

        Preferences.showPrediction.addObserver(
            AttachedValueObserver(this) { showPrediction ->
                Timber.d("showPrediction changed: $showPrediction")
                chartView.setEntities(entitySelectionModel.entities, false)
                cardAdapter.notifyDataSetChanged()
            },
        )

        Preferences.temperatureCurveOn.addObserver(
            AttachedValueObserver(this) { temperatureCurveOn ->
                Timber.d("temperatureCurveOn changed: $temperatureCurveOn")
                // The steps run in order: rebuild the chart, apply the curve flag, re-send the
                // entities, then scroll back to the selected date so the rebuilt chart does not
                // lose its place.
                chartView.rebuildChart()
                chartView.renderDataEnabled = temperatureCurveOn
                chartView.setEntities(entitySelectionModel.entities, false)
                chartView.scrollToSelectedDate()
            },
        )

        // The time format is initialised before its observer is added.
        Preferences.initTimeFormat(context)
        Preferences.timeFormat.addObserver(
            AttachedValueObserver(this) { timeFormat ->
                Timber.d("timeFormat changed: $timeFormat")
                cardAdapter.notifyDataSetChanged()
            },
        )
    }

    /**
     * While loading, the skeleton replaces the pager. The resync happens only after the pager is
     * visible again, and the chart's loading flag is set last.
     */
    private fun updateLoadingState(reset: Boolean) {
        if (loading) {
            findViewById<View>(R.id.cardSkeleton).visibility = View.VISIBLE
            findViewById<ViewPager2>(R.id.viewPagerCard).visibility = View.GONE
        } else {
            findViewById<View>(R.id.cardSkeleton).visibility = View.GONE
            findViewById<ViewPager2>(R.id.viewPagerCard).visibility = View.VISIBLE
        }

        if (reset) {
            syncCardPager()
        }

        chartView.loading = loading
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation
            onOrientationChanged(newConfig.orientation)
        }
    }

    private fun onOrientationChanged(orientation: Int) {
        Timber.d("onOrientationChanged: $orientation")

        // update the card container and the chart after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            val cardLayout = findViewById<FrameLayout>(R.id.viewPagerCardContainer)
            cardLayout.visibility = if (orientation == Configuration.ORIENTATION_PORTRAIT) View.VISIBLE else View.INVISIBLE

            updateEntityInfo(entitySelectionModel.selectedEntity)

            // The chart receives the new orientation only after the header has been updated for
            // it.
            chartView.orientation = orientation
        }, 100)
    }

    /**
     * Portrait shows only the static title. Landscape shows the date, cycle day and status of the
     * given entity; with a null entity, the landscape fields keep their previous text.
     */
    private fun updateEntityInfo(entity: DaysyEntity?) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById<TextView>(R.id.title).also {
                it.text = Translations.translate("measured")
                it.visibility = View.VISIBLE
            }
            findViewById<LinearLayout>(R.id.measureInfoLayout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.measureInfoLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.title).visibility = View.GONE
            entity?.let { newEntity ->
                findViewById<TextView>(R.id.date).text = DateFormatter.formatDateWithYear(newEntity.date)

                val badgeColor = ViewHelper.getBadgeColor(context, newEntity.dayStyle.resolveColor())

                findViewById<TextView>(R.id.cycleDay).also {
                    // A cycle day of 0 gives null text, while 12 gives the translated abbreviation
                    // followed by 12.
                    it.text = newEntity.fertilityInformation?.cycleDay
                        ?.takeIf { day -> day != 0 }?.let { cycleDay ->
                            "${Translations.translate("abbr_cycle_day")} $cycleDay"
                        }
                    it.setTextColor(badgeColor)
                }
                // A predicted entry shows no status when the prediction preference is off.
                if (newEntity.fertilityInformation?.isPredicted == true && !Preferences.showPrediction.value) {
                    findViewById<TextView>(R.id.status).text = null
                } else {
                    findViewById<TextView>(R.id.status).also {
                        it.text = newEntity.statusLabel
                        it.setTextColor(badgeColor)
                        if (it.text.contains(Translations.translate("predicted"))) {
                            // slightly smaller font for predicted entries
                            it.setTextSize(19f)
                        } else {
                            // setTextSize with a plain float uses sp units, so predicted labels
                            // are 19 sp and all others 24 sp.
                            it.setTextSize(24f)
                        }
                    }
                }
            }
        }

    }

    var screenMode:String = "light"
        set(value) {
            field = value
            // Setting the mode stores it as the theme name in preferences and then repaints with
            // the new colors.
            Preferences.themeName.set(field)
            refreshChartColors()
        }
    private fun refreshChartColors() {

        Timber.d("updateChartUI: $screenMode")

        findViewById<TextView>(R.id.title).also {
            // screenMode must be a key in both ThemeColors maps, otherwise the !! throws. Each
            // value must also be a color string that Color.parseColor accepts.
            it.setTextColor(Color.parseColor(ThemeColors.textColors[screenMode]!!))
        }

        findViewById<LinearLayout>(R.id.chartContainer).also {
            it.setBackgroundColor(Color.parseColor(ThemeColors.backgroundColors[screenMode]!!))
        }

        findViewById<TextView>(R.id.date).also {
            it.setTextColor(Color.parseColor(ThemeColors.textColors[screenMode]!!))
        }
        // The cards take the theme and are rebound, and the chart is then told to redraw.
        cardAdapter.theme = screenMode
        cardAdapter.notifyDataSetChanged()
        chartView.invalidateChart()
    }
}
