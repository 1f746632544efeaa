/*
 * Exercises the timeline view manager under Robolectric by creating its view, feeding it marked
 * dates through updateProperties and checking the two linked ViewPager2 pagers. The visual pager
 * shows a past chart, today or a future calendar on pages 0 to 2, and the card pager holds one
 * card per day. Card indices count days from `first`, so cardOf turns a date into its card. Every
 * change is followed by idle(), so the page changes and layouts the views post on the main looper
 * have run before anything is asserted. Later tests check badge placement over the chart, the
 * circles of a short calendar row and how the badge and shimmer drawables draw.
 */
package ch.braravex.daysy.timeline

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.R
import ch.braravex.daysy.showView
import ch.braravex.daysy.viewManager
import ch.braravex.daysy.chart.view.DaysyChartView
import ch.braravex.daysy.common.BadgeDrawable
import ch.braravex.daysy.common.ShimmerDrawable
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.model.NoteMapper
import ch.braravex.daysy.model.Translations
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.notes.style.DayStyle
import ch.braravex.daysy.preferences.TemperatureUnit
import ch.braravex.daysy.timeline.view.TimelineCalendarView
import ch.braravex.daysy.util.ViewHelper
import ch.braravex.daysy.util.celsiusToFahrenheit
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimelineTest {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    /**
     * The cast requires the manager registered under this name to be a TimelineManager, or every
     * test fails while constructing the class.
     */
    private val manager = viewManager(context, "RCTDaysyTimeline") as TimelineManager
    private val view = manager.showView(context)
    private val visual = view.findViewById<ViewPager2>(R.id.viewPagerVisual)
    private val cards = view.findViewById<ViewPager2>(R.id.viewPagerCard)
    private val today = LocalDate.now()
    /**
     * Day 1 of the month before today's month; it is card 0, and the dateRange sent in show()
     * starts here.
     */
    private val first = today.withDayOfMonth(1).minusMonths(1)

    /**
     * Runs every task posted or delayed up to two seconds ahead on the paused main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * The card index is the day count from first. For example, a today 31 days after first is card
     * 31, and tomorrow is card 32.
     */
    private fun cardOf(day: LocalDate) = ChronoUnit.DAYS.between(first, day).toInt()

    /**
     * Reads the status label next to the today circle by searching the circle's parent.
     */
    private fun todayLabel() = (view.findViewById<View>(R.id.circleToday).parent as View).findViewById<TextView>(R.id.fertilityStatus).text.toString()

    /**
     * ViewPager2's first child is its internal RecyclerView, and the holder is looked up for the
     * current card; the !! fails the test if that card is not laid out.
     */
    private fun cardLabel() = (cards.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(cards.currentItem)!!
        .itemView.findViewById<TextView>(R.id.fertilityStatus).text.toString()

    /**
     * Temperatures fall by 0.1 per day towards today: offset -3 gives 36.7 and offset 0 gives
     * 36.4.
     */
    private fun temperature(offset: Long) = 36.4 - offset * 0.1

    /** Today has the given phase, the days around it are not fertile. */
    private fun show(todayPhase: Int = 1) {
        manager.updateProperties(view, WritableNativeMap().apply {
            putMap("markedDates", WritableNativeMap().apply {
                // Seven days, from today-3 to today+3, are keyed by their ISO date string, which
                // also goes into each entry's date field.
                for (offset in -3L..3L) putMap("${today.plusDays(offset)}", WritableNativeMap().apply {
                    putString("date", "${today.plusDays(offset)}")
                    // Only today gets the chosen phase, so each label assertion depends on today's
                    // entry alone.
                    putInt("phase", if (offset == 0L) todayPhase else 0)
                    putBoolean("isPredicted", offset > 0)
                    // Only today and the three past days carry a temperature, which gives the four
                    // chart points checked in the badge test.
                    if (offset <= 0) putDouble("temperature", temperature(offset))
                })
            })
            // The range spans from first to one month after today, so every card index that cardOf
            // produces here is a valid position.
            putArray("dateRange", WritableNativeArray().apply { pushString("$first"); pushString("${today.plusMonths(1)}") })
            putString("showingMonthDate", "$today")
        })
        // Runs the updates the new properties posted before the caller reads the pagers.
        idle()
    }

    @Test
    fun timelineShowsTodayAndItsCardAndTheFuturePageSelectsTomorrow() {
        show()
        // The visual pager starts on page 1, today's page.
        assertEquals(1, visual.currentItem)
        assertEquals(cardOf(today), cards.currentItem)
        // Phase 1 must produce the "fertile" translation on both the today page and the current
        // card.
        assertEquals(List(2) { Translations.translate("fertile") }, listOf(todayLabel(), cardLabel()))
        // New marked dates reach the today page and the shown card.
        show(todayPhase = 0)
        assertEquals(List(2) { Translations.translate("infertile") }, listOf(todayLabel(), cardLabel()))

        // Selecting the future page moves the cards to tomorrow, the first day after today.
        visual.currentItem = 2
        idle()
        assertEquals(cardOf(today.plusDays(1)), cards.currentItem)
    }

    @Test
    fun swipingTheCardsMovesTheVisualPagerToThePastTodayOrFuturePageAndItsHeightFollows() {
        show()
        // These are the expected pager heights, listed in page order (chart, today, calendar), so
        // heights[page] gives the height for each page.
        val heights = listOf(R.dimen.chart_height, R.dimen.timeline_today_height, R.dimen.timeline_calendar_height)
            .map { context.resources.getDimensionPixelSize(it) }
        // One card at a time, as a user swipes: each day and the page it belongs to.
        for ((offset, page) in listOf(-1L to 0, -2L to 0, -1L to 0, 0L to 1, 1L to 2, 2L to 2, 1L to 2, 0L to 1)) {
            // The sequence steps one day at a time across the past/today and today/future borders
            // in both directions. Negative offsets belong to page 0, offset 0 to page 1 and
            // positive offsets to page 2.
            cards.currentItem = cardOf(today.plusDays(offset))
            idle()
            assertEquals("day $offset", page, visual.currentItem)
            assertEquals("day $offset", cardOf(today.plusDays(offset)), cards.currentItem)
            // The visual pager's own height must change to match the page it moved to.
            assertEquals("day $offset", heights[page], visual.height)
        }
    }

    @Test
    fun theChartPagesBadgesForThePageChangeSitOnEachDaysPointInTheChosenUnit() {
        // The current unit is saved and restored in finally, so later tests see the setting they
        // started with even if show() throws.
        val unit = Preferences.temperatureUnit.value
        Preferences.temperatureUnit.set(TemperatureUnit.FARENHEIT)
        try {
            // The views are rendered during show() while Fahrenheit is set, so the badges are
            // placed in Fahrenheit even after the unit is restored.
            show()
        } finally {
            Preferences.temperatureUnit.set(unit)
        }
        val chart = view.findViewById<DaysyChartView>(R.id.chartView)
        val fake = view.findViewById<FrameLayout>(R.id.fakeChart)
        // Each child of fakeChart is a badge, and its centre is its left/top margin plus half its
        // width/height.
        val centres = (0 until fake.childCount).map { fake.getChildAt(it).layoutParams as FrameLayout.LayoutParams }
            .map { it.leftMargin + it.width / 2 to it.topMargin + it.height / 2 }
        // The four days with temperatures (-3..0) are converted to Fahrenheit before mapping,
        // because the chart plots in the chosen unit.
        val points = (-3L..0L).map { chart.toPixelPoint(today.plusDays(it).toEpochDay().toFloat(), temperature(it).celsiusToFahrenheit().toFloat()) }
        // Both lists are compared in order after truncating to Int, so the fakeChart children must
        // follow the day order from oldest to today.
        assertEquals(points.map { it.x.toInt() to it.y.toInt() }, centres)
    }

    @Test
    fun aComingDaysRowShorterThanAWeekIsAnimatedBeforeItsLayoutAndPositionedAfterIt() {
        // A row of three coming days, fewer than a week.
        val row = TimelineCalendarView(view.context).apply { entities = (0L..2L).map { DaysyEntity(today.plusDays(it)) } }
        // prepare is called before the row is attached, that is, before its first layout.
        row.sharedElementAnimationDelegate.prepare()
        // Attaching the row to a set-up activity triggers its measure and layout.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(row)
        idle()
        // The x position of each item's circle within the row is the RecyclerView's left, plus the
        // item's left, plus the circle's left inside the item.
        val items = row.findViewById<RecyclerView>(R.id.recyclerView).run { (0..2).map { left + getChildAt(it).left + getChildAt(it).findViewById<View>(R.id.circle).left } }
        val circles = listOf(R.id.circleCalendar1, R.id.circleCalendar2, R.id.circleCalendar3)
        // After layout, the three circle views must sit at those x positions through their
        // leftMargin.
        assertEquals(items, circles.map { (row.findViewById<View>(it).layoutParams as FrameLayout.LayoutParams).leftMargin })
    }

    /**
     * Native graphics mode makes canvas calls write real pixels, which getPixel then reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aBadgeDrawsOnlyItsCurrentStyleAndAShimmerLeavesTheCanvasAsItFoundIt() {
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Builds a DayStyle from one parsed day whose only setting is the ovulation flag.
        fun style(ovulation: Boolean) = DayStyle(NoteMapper().parseDays(WritableNativeMap().apply {
            putMap("$today", WritableNativeMap().apply { putString("date", "$today"); putBoolean("ovulation", ovulation) })
        }).getValue(today))
        // A pulsing badge turned into a plain filled one draws no halo around it.
        val badge = ViewHelper.createBadgeDrawable(context, style(true)) as BadgeDrawable
        // With bounds 30..70, pixel (25, 50) lies 5 px outside the left edge, where a halo would
        // be drawn.
        badge.setBounds(30, 30, 70, 70)
        badge.setVisible(true, false)
        // The style is replaced after the badge was created from the ovulation style and made
        // visible.
        badge.badge = style(false)
        badge.draw(canvas)
        // The bitmap starts fully transparent, so any halo pixel would change this value.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(25, 50))

        // The shimmer draws only into the 10 px corner. If it left a clip or transform on the
        // canvas, the following drawColor would not reach the far corner at (99, 99).
        ShimmerDrawable(Color.RED, Color.BLUE, 1000, 0f).apply { setBounds(0, 0, 10, 10) }.draw(canvas)
        canvas.drawColor(Color.GREEN)
        assertEquals(Color.GREEN, bitmap.getPixel(99, 99))
    }
}
