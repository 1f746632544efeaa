/*
 * Text view that shows the month and year of the first visible calendar month, fades in on a fling
 * and fades out one second after the last fling. setup must be called with the calendar so that
 * scroll events update the text. Below API 23 it uses a RecyclerView scroll listener; from API 23
 * on it uses a view scroll-change listener. The text is rewritten only when the first visible
 * month changes.
 */
package ch.braravex.daysy.calendar.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ch.braravex.daysy.calendar.model.MonthModel
import ch.braravex.daysy.util.fadeIn
import ch.braravex.daysy.util.fadeOut
import com.kizitonwose.calendarview.CalendarView
import com.kizitonwose.calendarview.model.CalendarMonth

/**
 * Shows the currently visible month while the calendar is scrolled
 */
class MonthScrollIndicatorView : androidx.appcompat.widget.AppCompatTextView {

    /**
     * Last month written into the text; it is null until the first scroll event.
     */
    private var currentMonth: CalendarMonth? = null
    /**
     * Hide indicator after a while
     */
    private val hideAction: () -> Unit = { fadeOut() }
    // Single instance so a pending hide can be cancelled
    private val scheduledHide = Runnable { hideAction() }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setup(calendarView: CalendarView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            calendarView.setOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    updateMonth(calendarView)
                }
            })
        } else {
            calendarView.setOnScrollChangeListener { _, _, _, _, _ ->
                updateMonth(calendarView)
            }
        }
        calendarView.setOnFlingListener(object : RecyclerView.OnFlingListener() {
            override fun onFling(velocityX: Int, velocityY: Int): Boolean {
                showAndScheduleHide()
                // Returning false reports the fling as not consumed, so the calendar still
                // performs its own fling.
                return false
            }
        })
    }

    private fun updateMonth(calendarView: CalendarView) {
        val month = calendarView.findFirstVisibleMonth()
        // When no month is visible, the current text is left unchanged.
        if (month != null) {
            applyMonth(MonthModel(month = month, loading = false))
        }
    }

    private fun applyMonth(model: MonthModel) {
        if (model.getMonth() != currentMonth) {
            currentMonth = model.getMonth()
            // Shows the localized month name followed by the year, separated by one space.
            text = "${model.getDisplayName()} ${model.getMonth().year}"
        }
    }

    private fun showAndScheduleHide() {
        // Removing the pending hide first restarts the one-second delay, so repeated flings keep
        // the indicator on screen.
        removeCallbacks(scheduledHide)
        // fadeIn runs only while the indicator is not visible, so a fling on a shown indicator
        // does not restart the fade.
        if (visibility != View.VISIBLE) {
            fadeIn()
        }
        postDelayed(scheduledHide, 1000)
    }

    /**
     * Returns the hide lambda. Calling it fades the view out at once and leaves any posted
     * scheduledHide in place.
     */
    fun getHideRunnable(): () -> Unit {
        return hideAction
    }
}
