/*
 * Calendar view that sets each day cell's width to one seventh of the measured width left after
 * the month's start and end padding, rounded to the nearest pixel. The width is recomputed on
 * every measure pass, before the library measures itself.
 */
package ch.braravex.daysy.calendar.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.kizitonwose.calendarview.CalendarView

/**
 * Calendar view which sizes its day cells to fill the measured width
 */
class AutoWidthCalendarView : CalendarView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec)

        // Only when both width and height are UNSPECIFIED does measuring throw; otherwise the
        // width size is used.
        if (widthSpecMode != View.MeasureSpec.UNSPECIFIED ||
            heightSpecMode != View.MeasureSpec.UNSPECIFIED) {
            // Example: a width of 1080 px with 12 px padding on each side gives (1080 - 24) / 7 =
            // 150.86, which becomes 151 after adding 0.5 and truncating.
            val daySize = (widthSpecSize - (monthPaddingStart + monthPaddingEnd)) / 7F
            val daySizeInt = (daySize + 0.5).toInt()

            if (dayWidth != daySizeInt) {
                dayWidth = daySizeInt
            }
        } else {
            throw UnsupportedOperationException(
                "Cannot calculate the values for day Width/Height with the current configuration."
            )
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Writes dayHeight back through its own setter after the view is attached.
        dayHeight = dayHeight
    }
}
