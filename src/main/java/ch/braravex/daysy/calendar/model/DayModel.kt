package ch.braravex.daysy.calendar.model

import ch.braravex.daysy.model.DaysyEntity
import com.kizitonwose.calendarview.model.CalendarDay

class DayModel(
    private val day: CalendarDay,
    private val dayData: DaysyEntity?,
    private var mode: CalendarMode
) {

    private var loading = false
    private var highlighted = false
    private var flagged = false
    var onRecycle: (() -> Unit)? = null

    val dayText: String
        get() {
            val date = day.date
            return date.dayOfMonth.toString()
        }

    fun setMode(mode: CalendarMode) {
        this.mode = mode
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun isLoading(): Boolean {
        return loading
    }

    fun setFlagged(flagged: Boolean) {
        this.flagged = flagged
        // Flagging always sets highlighting too, so a flagged day is drawn in bold.
        this.highlighted = flagged
    }

    fun isHighlighted(): Boolean {
        return highlighted
    }

    fun isMarked(): Boolean {
        val info = dayData?.fertilityInformation
        // A loading day hides its heart because the tint animation replaces the day's normal
        // rendering.
        return info?.isCoitus() == true && !loading
    }

    fun isWeekMode(): Boolean {
        return mode == CalendarMode.WEEK && dayData?.isSelected == true
    }

    fun isMissed(): Boolean {
        val info = dayData?.fertilityInformation
        // A day with no fertility information counts as missed.
        return info == null || info.isMissed
    }

    fun isDimmed(): Boolean {
        // Flagged days and week-mode days are never dimmed, even when missed.
        return isMissed() && !flagged && !isWeekMode()
    }

    fun getDay(): CalendarDay {
        return day
    }

    fun getDayData(): DaysyEntity? {
        return dayData
    }
}
