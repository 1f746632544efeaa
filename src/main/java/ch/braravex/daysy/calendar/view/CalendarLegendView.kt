/*
 * Vertical legend inflated from calendar_legend, whose dayContainer children are TextViews
 * labelling the weekdays. setFirstDayOfWeek rotates the weekday list to start at the given day and
 * writes each short day name into the child at the same index. setDayColor parses one color string
 * and applies it to every label. Both methods cast each child of dayContainer to TextView.
 */
package ch.braravex.daysy.calendar.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import ch.braravex.daysy.R
import ch.braravex.daysy.util.ViewHelper
import org.threeten.bp.DayOfWeek

class CalendarLegendView : LinearLayout {

    /**
     * Each constructor inflates the legend layout into this view and sets vertical orientation.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.calendar_legend, this)
        orientation = LinearLayout.VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.calendar_legend, this)
        orientation = LinearLayout.VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.calendar_legend, this)
        orientation = LinearLayout.VERTICAL
    }

    fun setFirstDayOfWeek(firstDayOfWeek: DayOfWeek) {
        val daysOfWeek = orderDaysOfWeek(firstDayOfWeek)
        val container = findViewById<ViewGroup>(R.id.dayContainer)
        val childCount = container.childCount
        // Child i takes entry i of the seven-day list, so the container is expected to hold at
        // most seven children.
        for (i in 0 until childCount) {
            val dayView = container.getChildAt(i) as TextView
            dayView.text = ViewHelper.getShortDayName(daysOfWeek[i])
        }
    }

    fun setDayColor(color: String?) {
        val container = findViewById<ViewGroup>(R.id.dayContainer)
        val childCount = container.childCount
        for (i in 0 until childCount) {
            val dayView = container.getChildAt(i) as TextView
            // Color.parseColor throws IllegalArgumentException for an unparseable string, and it
            // runs once per child.
            dayView.setTextColor(Color.parseColor(color))
        }
    }

    private fun orderDaysOfWeek(firstDayOfWeek: DayOfWeek): List<DayOfWeek> {
        val daysOfWeek = enumValues<DayOfWeek>().toList()
        return if (firstDayOfWeek != DayOfWeek.MONDAY) {
            // Example: SUNDAY has ordinal 6, so rightSide is [SUNDAY] and leftSide is MONDAY
            // through SATURDAY, which puts SUNDAY first.
            val rightSide = daysOfWeek.subList(firstDayOfWeek.ordinal, daysOfWeek.size)
            val leftSide = daysOfWeek.subList(0, firstDayOfWeek.ordinal)
            ArrayList<DayOfWeek>().apply {
                addAll(rightSide)
                addAll(leftSide)
            }
        } else {
            // MONDAY has ordinal 0, so the enum order is already correct and is returned as is.
            daysOfWeek
        }
    }
}
