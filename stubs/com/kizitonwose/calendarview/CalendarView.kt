// Stand-in for kizitonwose CalendarView 0.3.x (com.kizitonwose.calendarview), which no registry
// serves (see README): a RecyclerView of months, each laid out as weeks of seven day cells from the
// first day of the week, with in-dates and out-dates, written from this project's callers with only
// the members they use. Day and header views come from the layouts named by the attributes
// cv_dayViewResource and cv_monthHeaderResource and are bound through dayBinder and
// monthHeaderBinder.
package com.kizitonwose.calendarview

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import ch.braravex.daysy.R
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.model.ScrollMode
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.MonthHeaderFooterBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import com.kizitonwose.calendarview.utils.yearMonth
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import kotlin.properties.Delegates

/**
 * Each month item is a vertical LinearLayout of seven-cell rows, made again when a binder, a cell
 * size or a padding changes. Two settings act differently from the library: the day layout
 * attribute and the default cell size, as noted where they are set.
 */
open class CalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val dayViewResource: Int
    private val monthHeaderResource: Int
    private val linearLayoutManager = LinearLayoutManager(context, VERTICAL, false)
    private val snapHelper = PagerSnapHelper()
    private var setup: Triple<YearMonth, YearMonth, DayOfWeek>? = null
    private var months = emptyList<CalendarMonth>()
    // Bumped when binders or sizes change: each month item then makes its views again.
    private var generation = 0

    private fun <T> rebuilding(initial: T) = Delegates.observable(initial) { _, _, _ ->
        generation++
        notifyCalendarChanged()
    }

    private fun <T> regenerating(initial: T) = Delegates.observable(initial) { _, _, _ -> generateMonths() }

    var dayBinder: DayBinder<*>? by rebuilding(null)
    var monthHeaderBinder: MonthHeaderFooterBinder<*>? by rebuilding(null)
    /**
     * dayWidth and dayHeight default to 0, so day cells are laid out with zero width and height
     * until they are set. The library's default instead sizes cells as squares, each a seventh of
     * the calendar's width.
     */
    var dayWidth by rebuilding(0)
    var dayHeight by rebuilding(0)
    var monthPaddingStart by rebuilding(0)
    var monthPaddingEnd by rebuilding(0)
    var monthPaddingTop by rebuilding(0)
    var monthPaddingBottom by rebuilding(0)
    var maxRowCount by regenerating(6)
    var hasBoundaries by regenerating(true)
    var orientation by Delegates.observable(VERTICAL) { _, _, value -> linearLayoutManager.orientation = value }
    var scrollMode by Delegates.observable(ScrollMode.CONTINUOUS) { _, _, value ->
        snapHelper.attachToRecyclerView(if (value == ScrollMode.PAGED) this else null)
    }

    init {
        context.obtainStyledAttributes(attrs, R.styleable.CalendarView, defStyleAttr, 0).apply {
            // A missing cv_dayViewResource is read as 0 with no check. The library throws an
            // IllegalStateException when the view is built. This stub fails only later, when it
            // inflates the first day cell after a dayBinder is set.
            dayViewResource = getResourceId(R.styleable.CalendarView_cv_dayViewResource, 0)
            monthHeaderResource = getResourceId(R.styleable.CalendarView_cv_monthHeaderResource, 0)
            recycle()
        }
        layoutManager = linearLayoutManager
        adapter = MonthAdapter()
    }

    fun setup(startMonth: YearMonth, endMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
        setup = Triple(startMonth, endMonth, firstDayOfWeek)
        generateMonths()
    }

    fun notifyCalendarChanged() {
        adapter?.notifyDataSetChanged()
    }

    fun scrollToMonth(month: YearMonth) = scrollToItem(months.indexOfFirst { it.yearMonth == month }, false)

    fun scrollToDate(date: LocalDate) = scrollToItem(indexOf(date), false)

    fun smoothScrollToDate(date: LocalDate) = scrollToItem(indexOf(date), true)

    fun findFirstVisibleMonth(): CalendarMonth? = months.getOrNull(linearLayoutManager.findFirstVisibleItemPosition())

    fun findLastVisibleMonth(): CalendarMonth? = months.getOrNull(linearLayoutManager.findLastVisibleItemPosition())

    fun findFirstVisibleDay(): CalendarDay? = visibleDays().firstOrNull()

    fun findLastVisibleDay(): CalendarDay? = visibleDays().lastOrNull()

    private fun indexOf(date: LocalDate) =
        months.indexOfFirst { month -> month.weekDays.any { week -> week.contains(CalendarDay(date, DayOwner.THIS_MONTH)) } }

    private fun scrollToItem(index: Int, smooth: Boolean) {
        if (index < 0) return
        if (smooth) smoothScrollToPosition(index) else linearLayoutManager.scrollToPositionWithOffset(index, 0)
    }

    /** The days of the shown items' own months whose cells lie inside this view, in order. */
    private fun visibleDays(): List<CalendarDay> {
        val first = linearLayoutManager.findFirstVisibleItemPosition()
        if (first < 0) return emptyList()
        val bounds = Rect(0, 0, width, height)
        return (first..linearLayoutManager.findLastVisibleItemPosition()).flatMap { position ->
            val holder = findViewHolderForAdapterPosition(position) as MonthHolder? ?: return@flatMap emptyList()
            holder.month.weekDays.flatten().filterIndexed { i, day ->
                val view = holder.days.getOrNull(i)?.view ?: return@filterIndexed false
                val rect = Rect(0, 0, view.width, view.height).also { offsetDescendantRectToMyCoords(view, it) }
                day.owner == DayOwner.THIS_MONTH && Rect.intersects(rect, bounds)
            }
        }
    }

    private fun generateMonths() {
        val (startMonth, endMonth, firstDayOfWeek) = setup ?: return
        months = if (hasBoundaries) {
            generateSequence(startMonth) { it.plusMonths(1) }.takeWhile { it <= endMonth }.flatMap { month ->
                weeks(month.atDay(1), month.atEndOfMonth(), firstDayOfWeek).chunked(maxRowCount).map { CalendarMonth(month, it) }
            }.toList()
        } else {
            // One run of weeks over the whole range, cut into items of maxRowCount rows.
            weeks(startMonth.atDay(1), endMonth.atEndOfMonth(), firstDayOfWeek).chunked(maxRowCount).map { rows ->
                CalendarMonth(rows.flatten().first { it.owner == DayOwner.THIS_MONTH }.date.yearMonth, rows)
            }
        }
        notifyCalendarChanged()
    }

    /** Whole weeks from the week holding [first] to the week holding [last]; days outside are in- or out-dates. */
    private fun weeks(first: LocalDate, last: LocalDate, firstDayOfWeek: DayOfWeek): List<List<CalendarDay>> {
        var weekStart = first.minusDays(((first.dayOfWeek.value - firstDayOfWeek.value + 7) % 7).toLong())
        val weeks = mutableListOf<List<CalendarDay>>()
        while (!weekStart.isAfter(last)) {
            weeks += (0L until 7L).map { weekStart.plusDays(it) }.map { date ->
                CalendarDay(date, when {
                    date < first -> DayOwner.PREVIOUS_MONTH
                    date > last -> DayOwner.NEXT_MONTH
                    else -> DayOwner.THIS_MONTH
                })
            }
            weekStart = weekStart.plusWeeks(1)
        }
        return weeks
    }

    private inner class MonthAdapter : Adapter<MonthHolder>() {
        override fun getItemCount() = months.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            MonthHolder(LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL })

        override fun onBindViewHolder(holder: MonthHolder, position: Int) = holder.bind(months[position])
    }

    /** A month item: its header, then one row of seven day cells per week. */
    private inner class MonthHolder(private val root: LinearLayout) : ViewHolder(root) {
        lateinit var month: CalendarMonth
        val days = mutableListOf<ViewContainer>()
        private var header: ViewContainer? = null
        private var madeIn = -1

        @Suppress("UNCHECKED_CAST")
        fun bind(month: CalendarMonth) {
            this.month = month
            if (madeIn != generation) {
                root.removeAllViews()
                days.clear()
                header = null
                madeIn = generation
            }
            root.setPadding(monthPaddingStart, monthPaddingTop, monthPaddingEnd, monthPaddingBottom)
            val inflater = LayoutInflater.from(context)
            (monthHeaderBinder as MonthHeaderFooterBinder<ViewContainer>?)?.takeIf { monthHeaderResource != 0 }?.let { binder ->
                val container = header ?: binder.create(inflater.inflate(monthHeaderResource, root, false).also { root.addView(it) })
                header = container
                binder.bind(container, month)
            }
            val binder = dayBinder as DayBinder<ViewContainer>? ?: return
            while (days.size < month.weekDays.size * 7) {
                val row = LinearLayout(context).also { root.addView(it) }
                repeat(7) {
                    val view = inflater.inflate(dayViewResource, row, false)
                    row.addView(view, LinearLayout.LayoutParams(dayWidth, dayHeight))
                    days += binder.create(view)
                }
            }
            // A month with fewer weeks than this item has rows hides the spare rows.
            days.chunked(7).forEachIndexed { row, cells ->
                (cells[0].view.parent as View).visibility = if (row < month.weekDays.size) View.VISIBLE else View.GONE
            }
            month.weekDays.flatten().forEachIndexed { i, day -> binder.bind(days[i], day) }
        }
    }
}
