/*
 * Shows day entities in two linked ViewPager2 pagers that share one CalendarStore. The visual
 * pager has three pages: the past chart, today, and the future calendar. The card pager has one
 * page per entity. A swipe on either pager selects an entity in the store. The store's listener
 * then moves the card pager, and a delayed sync moves whichever pager still shows the wrong
 * position. ViewPagerSynchronizer couples the pagers' drags, but the visual pager joins only while
 * the selection is today or the entity right beside it. Data arrives through calendarConfig, then
 * fertilityInfos, whose setter fills every page and jumps to today.
 */
package ch.braravex.daysy.timeline.view

import android.content.Context
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.R
import ch.braravex.daysy.calendar2.CardAdapter
import ch.braravex.daysy.common.MeasuringFrameLayout
import ch.braravex.daysy.common.observable.AttachedValueObserver
import ch.braravex.daysy.model.CalendarConfig
import ch.braravex.daysy.model.CalendarStore
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.fertility.FertilityInformation
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.preferences.TemperatureUnit
import ch.braravex.daysy.timeline.view.animation.SharedElementPageTransformer
import kotlinx.android.synthetic.main.timeline_screen.*
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import timber.log.Timber

class TimelineView(context: Context) : MeasuringFrameLayout(context) {

    /**
     * Holds the entities and the selection shared by both pagers, the chart and the calendar page.
     * Every selection change reaches the card pager through onSelectedEntityListener.
     */
    private val entitySelectionModel = CalendarStore()

    private val cardAdapter = CardAdapter(emptyList(), "timeline")
    private val timelineChartView: TimelineChartView
    private val todayView: TodayView
    private val timelineCalendarView: TimelineCalendarView
    private val pagerHeightAnimator: ViewPagerHeightAnimator
    private lateinit var viewPagerScrollConnector: ViewPagerSynchronizer

    /**
     * Assigned inside setupViewPagers. init must call that before addListener, or reading this
     * lateinit property throws UninitializedPropertyAccessException.
     */
    private lateinit var onSelectedEntityListener: (entity: DaysyEntity?) -> Unit

    var calendarConfig: CalendarConfig? = null
        set(value) {
            field = value
            // A null value is stored in the field but leaves the store's previous config in place.
            if (value != null) {
                entitySelectionModel.config = value
            }
        }

    var fertilityInfos: Map<LocalDate, FertilityInformation>? = null
        set(value) {
            field = value
            // todayEntity is read with !!, so this setter throws if the store has no today entity
            // after taking the new infos.
            if (value != null) {
                entitySelectionModel.fertilityInfos = value
                entitySelectionModel.addListener(onSelectedEntityListener)

                cardAdapter.setEntities(entitySelectionModel.entities)
                cardAdapter.notifyDataSetChanged()

                // visual
                val todayEntity = entitySelectionModel.todayEntity!!
                // Today appears on both pages, as the last chart entry and the first calendar
                // entry. For example, past [d1, d2] and future [d4] give a chart of [d1, d2, T]
                // and a calendar of [T, d4].
                timelineChartView.entities = entitySelectionModel.getPastEntities() + todayEntity

                todayView.daysyEntity = todayEntity

                timelineCalendarView.entities = listOf(todayEntity) + entitySelectionModel.getFutureEntities()

                // Runs last, after the card adapter holds the new entities, so today's card index
                // refers to the current list.
                scrollCardToSelected()
            }
        }

    var showingMonth: YearMonth? = null

    var loading = false

    init {
        // base
        View.inflate(context, R.layout.timeline_screen, this)

        // visual views
        timelineChartView = TimelineChartView(context)
        timelineChartView.entitySelectionModel = entitySelectionModel

        todayView = TodayView(context)
        timelineCalendarView = TimelineCalendarView(context)
        timelineCalendarView.entitySelectionModel = entitySelectionModel

        setupViewPagers()
        observeTemperatureUnit()

        entitySelectionModel.addListener(onSelectedEntityListener)

        pagerHeightAnimator = ViewPagerHeightAnimator(
            context,
            viewPagerVisual,
            viewPagerCard
        )
        // Matches the visual pager's starting page 1, the today page.
        pagerHeightAnimator.currentPosition = 1
        pagerHeightAnimator.enabled = true
    }

    private fun observeTemperatureUnit() {
        Preferences.temperatureUnit.addObserver(AttachedValueObserver(this) { temperatureUnit: TemperatureUnit ->
            Timber.d("temperatureUnit changed: $temperatureUnit")
            cardAdapter.notifyDataSetChanged()
        })
    }

    private fun setupViewPagers() {
        viewPagerVisual.tag = "Visual"
        viewPagerCard.tag = "Card"

        val pages = listOf(timelineChartView, todayView, timelineCalendarView)

        val timelineAdapter = TimelinePagerAdapter(pages)
        viewPagerVisual.adapter = timelineAdapter

        val pageTransformer = SharedElementPageTransformer(this, pages)
        // Uses pagerHeightAnimator inside a lambda, which only runs on a page change, after init has
        // assigned it.
        pageTransformer.pageChangeListener = { fromPageNumber, toPageNumber, fraction ->
            pagerHeightAnimator.transformViewPagerVisualHeight(
                fromPageNumber,
                toPageNumber,
                fraction
            )
        }
        viewPagerVisual.setPageTransformer(pageTransformer)

        viewPagerVisual.registerOnPageChangeCallback(pageTransformer)
        viewPagerVisual.offscreenPageLimit = 1
        // Starts on today without animation. This happens before the selection callback below is
        // registered, so the jump does not change the store's selection.
        viewPagerVisual.setCurrentItem(1, false)
        viewPagerVisual.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                Timber.d("ViewPagerVisual.onPageSelected: $position")
                // Until a config reaches the store, visual page changes leave the selection
                // untouched.
                if (!entitySelectionModel.hasConfig()) {
                    return
                }
                // Posted, so it runs after the callback returns. Page 0 steps the selection back,
                // page 1 returns to today and page 2 steps forward, then both pagers are synced.
                viewPagerVisual.post {
                    when (position) {
                        0 -> entitySelectionModel.selectPrevious()
                        1 -> entitySelectionModel.selectToday()
                        2 -> entitySelectionModel.selectNext()
                    }
                    syncViewPagers()

                    pagerHeightAnimator.onViewPagerVisualPageSelected(position)
                }
            }
        })

        viewPagerCard.setAdapter(cardAdapter)
        viewPagerCard.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                Timber.d("ViewPagerCard.onPageSelected: $position")
                // Card positions equal store indices (see cardPositionOf), so the position picks
                // the entity directly.
                val entity = entitySelectionModel.entities[position]
                entitySelectionModel.selectEntity(entity)
                syncViewPagers()
            }
        })

        onSelectedEntityListener = { entity: DaysyEntity? ->
            Timber.d("onSelectedEntityChanged: $entity")
            val index = entitySelectionModel.selectedIndex
            if (!viewPagerCard.isFakeDragging) {
                Timber.d("onSelectedEntityChanged: card setCurrentItem: $index")
                viewPagerCard.currentItem = index
            }
        }

        viewPagerScrollConnector = ViewPagerSynchronizer()
        // The predicate decides for each pager whether it may be fake-dragged. The card pager
        // always may. The visual pager may only when the selection is today or the entity right
        // before or after today.
        viewPagerScrollConnector.attach(viewPagerCard, viewPagerVisual) { viewPager ->
            var canFakeDrag = true
            if (viewPager == viewPagerVisual) {
                val selectedEntity = entitySelectionModel.selectedEntity
                val todayEntity = entitySelectionModel.todayEntity
                val entities = entitySelectionModel.entities
                // Example: entities [a, b, T, c] give indexCurrent 2, previous b and next c. With
                // a selected, canFakeDrag is false. At either end of the list the missing
                // neighbour is null.
                val indexCurrent = entities.indexOf(todayEntity)
                val indexBefore = if (indexCurrent > 0) indexCurrent - 1 else null
                val previousEntity = indexBefore?.let { entities[it] }
                val indexAfter = if (indexCurrent < entities.size - 1) indexCurrent + 1 else null
                val nextEntity = indexAfter?.let { entities[it] }
                canFakeDrag =
                    selectedEntity === todayEntity || selectedEntity === previousEntity || selectedEntity === nextEntity
                Timber.d("selectedEntity=$selectedEntity, canFakeDrag=$canFakeDrag")
            }
            canFakeDrag
        }
    }

    private fun scrollCardToSelected() {
        val todayEntity = entitySelectionModel.todayEntity!!
        viewPagerCard.setCurrentItem(cardPositionOf(todayEntity), false)
        // Selecting today fires onSelectedEntityListener, which moves the card pager to the
        // store's selectedIndex.
        entitySelectionModel.selectToday()
    }

    private fun syncViewPagers() {
        // sync viewPagerVisual/Card with selected calendar day
        viewPagerVisual.postDelayed({
            val selectedEntity = entitySelectionModel.selectedEntity
            if (selectedEntity != null) {
                val visualPosition = visualPositionOf(selectedEntity)
                val cardPosition = cardPositionOf(selectedEntity)

                Timber.d("syncViewPagers: selectedEntity=$selectedEntity, visual position (expected=$visualPosition, actual=${viewPagerVisual.currentItem}), card position (expected=$cardPosition, actual=${viewPagerCard.currentItem})")

                // Each pager that is off ends any fake drag and has the connector detached before
                // its smooth setCurrentItem. Nothing in this class attaches the connector again.
                if (visualPosition != viewPagerVisual.currentItem) {
                    if (viewPagerVisual.isFakeDragging) {
                        Timber.d("syncViewPagers: visual end fake drag")
                        viewPagerVisual.endFakeDrag()
                    }
                    viewPagerScrollConnector.detach()
                    Timber.d("syncViewPagers: visual setCurrentItem: $visualPosition")
                    viewPagerVisual.setCurrentItem(visualPosition)
                }
                if (cardPosition != viewPagerCard.currentItem) {
                    if (viewPagerCard.isFakeDragging) {
                        Timber.d("syncViewPagers: card end fake drag")
                        viewPagerCard.endFakeDrag()
                    }
                    viewPagerScrollConnector.detach()
                    Timber.d("syncViewPagers: card setCurrentItem: $cardPosition")
                    viewPagerCard.setCurrentItem(cardPosition)
                }
            }
        }, 500)
    }

    /**
     * Maps an entity to a visual page by its place relative to today. With [a, b, T, c], a and b
     * give 0, T gives 1 and c gives 2. An entity missing from the list has index -1, so it gives 0
     * whenever today is found.
     */
    private fun visualPositionOf(entity: DaysyEntity): Int =
        entitySelectionModel.entities.indexOf(entity).let { index ->
            val todayIndex = entitySelectionModel.entities.indexOf(entitySelectionModel.todayEntity)
            when {
                (index < todayIndex) -> 0
                (index == todayIndex) -> 1
                else -> 2
            }
        }

    /**
     * Card pages are one per store entity in the same order; an entity missing from the list
     * yields -1.
     */
    private fun cardPositionOf(entity: DaysyEntity) = entitySelectionModel.entities.indexOf(entity)

}
