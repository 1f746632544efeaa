/*
 * Drives the native chart through its React view manager under Robolectric and checks both what it
 * draws and the viewport math behind it. The first and last tests send props through show, which
 * builds the maps the JavaScript side sends and then runs the main looper so that layout, drawing
 * and posted work finish. The three tests in between use a bare ChartTransformer instead of the
 * view, so pixel and chart coordinates can be worked out by hand. JUnit makes a new instance for
 * each test, so the view, the manager and the context's list of emitted events start fresh every
 * time.
 */
package ch.braravex.daysy.chart

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.os.Looper
import android.view.MotionEvent
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.R
import ch.braravex.daysy.showView
import ch.braravex.daysy.viewManager
import ch.braravex.daysy.chart.data.Viewport
import ch.braravex.daysy.chart.view.DaysyChartView
import ch.braravex.daysy.chart.viewport.Chart
import ch.braravex.daysy.chart.viewport.ChartScroller
import ch.braravex.daysy.chart.viewport.ChartTransformer
import ch.braravex.daysy.chart.viewport.ZoomController
import ch.braravex.daysy.chart.viewport.ZoomType
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChartTest {
    /**
     * Field initialisers run in order, so the context exists before the manager is looked up by
     * its registered name and before its view is shown.
     */
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val manager = viewManager(context, "RCTDaysyChart") as ChartManager
    private val view = manager.showView(context)
    private val chartView = view.findViewById<DaysyChartView>(R.id.chartView)
    /**
     * today is read once, so every date in a test counts from the same day even if the test runs
     * across midnight.
     */
    private val today = LocalDate.now()
    private val firstOfMonth = today.withDayOfMonth(1)

    /**
     * Moves the main looper's clock on by one second and runs everything due in that time, which
     * includes delayed posts that a plain idle would leave waiting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * The range goes as two ISO date strings, first date then last.
     */
    private fun range(first: LocalDate, last: LocalDate) = WritableNativeArray().apply {
        pushString("$first")
        pushString("$last")
    }

    /**
     * Sends one props update: the showing month is today, each given day is a marked day in phase
     * 1 with its temperature, and one high line runs from three days ago to today at 36.6.
     */
    private fun show(first: LocalDate, last: LocalDate, temperatures: Map<LocalDate, Double>) {
        manager.updateProperties(view, WritableNativeMap().apply {
            putString("showingMonthDate", "$today")
            putArray("dateRange", range(first, last))
            putMap("markedDates", WritableNativeMap().apply {
                for ((day, temperature) in temperatures) putMap("$day", WritableNativeMap().apply {
                    putString("date", "$day")
                    putInt("phase", 1)
                    putDouble("temperature", temperature)
                })
            })
            putArray("highLowAvgLineData", WritableNativeArray().apply {
                pushMap(WritableNativeMap().apply {
                    putString("startDay", "${today.minusDays(3)}"); putString("endDay", "$today")
                    putDouble("avgTemperature", 36.6); putBoolean("isHigh", true)
                })
            })
        })
        idle()
    }

    /**
     * Sets a 400 by 200 pixel area with the other four dimension arguments at 0, then the outer
     * limit the viewport may move in, with top given as the larger y.
     */
    private fun transformer(max: Viewport) = ChartTransformer().apply {
        setDimensions(400, 200, 0, 0, 0, 0)
        setMaxViewport(max.left, max.top, max.right, max.bottom)
    }

    /**
     * Puts the edges in left, top, right, bottom order so that a whole viewport can be compared in
     * one assertEquals.
     */
    private fun edges(viewport: Viewport) = listOf(viewport.left, viewport.top, viewport.right, viewport.bottom)

    @Test
    fun chartPlotsEachDayOnTheScaleAndATappedPointSelectsItsDayAndCard() {
        val temperatures = mapOf(today.minusDays(3) to 36.2, today.minusDays(2) to 36.9, today.minusDays(1) to 37.3, today to 36.5)
        val first = firstOfMonth.minusMonths(1)
        show(first, firstOfMonth.plusMonths(1), temperatures)

        val chart = chartView.getChildAt(0) as Chart
        // Drawing to an offscreen bitmap comes before the icon bounds and plotRect are read below.
        chartView.draw(Canvas(Bitmap.createBitmap(chartView.width, chartView.height, Bitmap.Config.ARGB_8888)))
        val plot = chart.transformer.plotRect
        // Points whose y is 0 are dropped; each remaining point is keyed by its x, read as an
        // epoch day, and mapped to the vertical centre of its icon.
        val drawnY = chart.data!!.points.filter { it.y != 0f }.associate { LocalDate.ofEpochDay(it.x.toLong()) to it.icon!!.bounds.exactCenterY() }
        assertEquals(temperatures.keys, drawnY.keys)
        // The Celsius scale runs from 35.5 at the plot's bottom to 37.5 at its top.
        for ((day, temperature) in temperatures) {
            // Worked case, if the plot ran from y 0 to 200: 36.9 gives 200 - (1.4 / 2) * 200 = 60.
            // A one-pixel error is allowed.
            assertEquals(plot.bottom - (temperature.toFloat() - 35.5f) / 2f * plot.height(), drawnY.getValue(day), 1f)
        }
        // A higher temperature means a smaller screen y, so 37.3 sits above 36.2.
        assertTrue(drawnY.getValue(today.minusDays(1)) < drawnY.getValue(today.minusDays(3)))

        val day = today.minusDays(2)
        // Only x comes from converting the value; the tap's y is the drawn icon centre, so the
        // touch lands on the icon itself.
        val x = chartView.toPixelPoint(day.toEpochDay().toFloat(), 36.9f).x
        // A down and an up at the same spot, both at time 0, make a tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            chartView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, drawnY.getValue(day), 0))
        }
        idle()
        assertEquals(day, chartView.entitySelectionModel!!.selectedEntity!!.date)
        val cards = view.findViewById<ViewPager2>(R.id.viewPagerCard)
        // There is one card per day counted from first, so the page index is the number of days
        // between first and the tapped day.
        assertEquals(ChronoUnit.DAYS.between(first, day).toInt(), cards.currentItem)

        // Swiping the cards back to the first one selects the first day.
        chartView.entitySelectionModel!!.selectDate(first.plusDays(1))
        idle()
        // After selecting the second day the cards sit on page 1, so dragging one full page width
        // to the right goes back to page 0.
        cards.beginFakeDrag()
        cards.fakeDragBy(cards.width.toFloat())
        cards.endFakeDrag()
        idle()
        assertEquals(0, cards.currentItem)
        // The page change flows back into the selection model, so the chart's selection follows
        // the cards.
        assertEquals(first, chartView.entitySelectionModel!!.selectedEntity!!.date)
    }

    @Test
    fun applyViewportMovesAWindowPastAnEdgeBackInsideTheMaxViewport() {
        // The max viewport spans x 0 to 100 and y 30 to 40. Each window that fits is moved back
        // inside it while keeping its size.
        val transformer = transformer(Viewport(0f, 40f, 100f, 30f))
        // Worked case: the window 95 to 115 passes the right edge by 15 and keeps its width of 20,
        // so it becomes 80 to 100. The window 42 to 35 keeps its height of 7 and drops to 40 to
        // 33.
        val cases = listOf(
            Viewport(-10f, 38f, 10f, 34f) to listOf(0f, 38f, 20f, 34f),
            Viewport(95f, 38f, 115f, 34f) to listOf(80f, 38f, 100f, 34f),
            Viewport(10f, 42f, 30f, 35f) to listOf(10f, 40f, 30f, 33f),
            Viewport(10f, 35f, 30f, 28f) to listOf(10f, 37f, 30f, 30f),
            // A window larger than the max viewport is cut to it.
            Viewport(-10f, 45f, 120f, 25f) to listOf(0f, 40f, 100f, 30f))
        for ((window, expected) in cases) {
            transformer.applyViewport(window.left, window.top, window.right, window.bottom, false)
            // The window's text is the failure message, so a failing case names itself.
            assertEquals("$window", expected, edges(transformer.currentViewport))
        }
    }

    @Test
    fun zoomKeepsTheValueUnderTheFingerAndStaysWithinItsLimits() {
        // Starts 20 wide, from x 40 to 60, over the whole y range 30 to 40.
        val transformer = transformer(Viewport(0f, 40f, 100f, 30f)).apply { setViewport(40f, 40f, 60f, 30f, false) }
        val zoom = ZoomController(ZoomType.HORIZONTAL)

        // Pixel 100 of 400 is a quarter across, so chart x is 40 + 0.25 * 20 = 45. At scale 1.2
        // the width becomes 24 and 45 stays a quarter across: 39 to 63. Pixel y 50 of 200 gives 40
        // - 0.25 * 10 = 37.5, and a horizontal zoom leaves y alone.
        assertTrue(zoom.zoom(transformer, 100f, 50f, 1.2f))
        // Edges are rounded to one decimal to absorb float error.
        assertEquals(listOf(39f, 40f, 63f, 30f), edges(transformer.currentViewport).map { Math.round(it * 10) / 10f })
        assertEquals(PointF(45f, 37.5f), PointF(transformer.toChartX(100f), transformer.toChartY(50f)))

        // 1.2 * 1.2 passes the largest zoom, 1.2 * 0.8 the smallest; a touch outside the plot is ignored.
        for ((pixelX, scale) in listOf(100f to 1.2f, 100f to 0.8f, 500f to 1.1f)) {
            // Pixel x 500 lies past the 400-pixel width. The next line checks that none of the
            // three refused calls changed the viewport.
            assertFalse(zoom.zoom(transformer, pixelX, 50f, scale))
        }
        assertEquals(24f, transformer.currentViewport.width, 0.001f)

        // The padding of a vertical zoom widens the range on both sides: 10 at scale 1.2 adds 1.
        val vertical = ZoomController(ZoomType.VERTICAL)
        // A y range of 20 to 50, shown in full.
        val tall = transformer(Viewport(0f, 50f, 100f, 20f)).apply { setViewport(0f, 50f, 100f, 20f, false) }
        assertTrue(vertical.zoom(tall, 100f, 50f, 1.2f))
        vertical.applyZoomPadding(tall, 0f, 40f, 100f, 30f)
        // The asserted 29 to 41 is the centre 35 of the given 30 to 40, with its height of 10
        // scaled to 12 and split evenly on both sides.
        assertEquals(listOf(0f, 41f, 100f, 29f), edges(tall.currentViewport).map { Math.round(it * 10) / 10f })
    }

    @Test
    fun aFlingFollowsTheFingerOnBothAxes() {
        // A window of 20 by 2 in the middle of the max viewport, with room to move on every side.
        val transformer = transformer(Viewport(0f, 40f, 100f, 30f)).apply { setViewport(40f, 36f, 60f, 34f, false) }
        val scroller = ChartScroller(RuntimeEnvironment.getApplication())
        // A finger moving right and down brings in the earlier days and the higher values.
        scroller.fling(2000f, 2000f, transformer)
        // Moving the looper clock on by 100 ms moves the fling's time forward, so there is
        // distance to apply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The fling reports movement, and the viewport has moved toward smaller x and larger y.
        assertTrue(scroller.applyScroll(transformer))
        assertTrue(transformer.currentViewport.left < 40f)
        assertTrue(transformer.currentViewport.top > 36f)
    }

    @Test
    fun scrollingTheChartReloadsDataOnlyTwoOrMoreMonthsFromTheShowingMonth() {
        // The range runs six months either side, so the scrolls below stay well inside it.
        show(firstOfMonth.minusMonths(6), firstOfMonth.plusMonths(6), mapOf(today to 36.5))
        val transformer = (chartView.getChildAt(0) as Chart).transformer
        // The top is held fixed, so only x changes while scrolling.
        val top = transformer.currentViewport.top
        // The left edge is given as an epoch day, the same x the plotted points use.
        fun scrollTo(left: LocalDate) = transformer.moveViewportTo(left.toEpochDay().toFloat(), top)
        // Collects the payload of every ReloadData event so far, in order. The list keeps growing
        // through the test.
        fun reloads() = context.emittedEvents.filter { it.key == "ReloadData" }.map { it.value }

        // One month back is less than two months from the showing month, so nothing reloads.
        scrollTo(firstOfMonth.minusMonths(1))
        assertEquals(emptyList<Any?>(), reloads())
        // The left edge on the second day of two months back triggers a reload whose payload is
        // the first of that month.
        scrollTo(firstOfMonth.minusMonths(2).plusDays(1))
        assertEquals(listOf<Any?>("${firstOfMonth.minusMonths(2)}"), reloads())
        // The showing month is now two months back: a window reaching into this month is two months ahead.
        scrollTo(firstOfMonth.minusDays(5))
        // The second reload names the first day of the current month.
        assertEquals(listOf<Any?>("${firstOfMonth.minusMonths(2)}", "$firstOfMonth"), reloads())
    }
}
