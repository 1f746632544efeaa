// Stand-in for kizitonwose CalendarView 0.3.x's model package (no registry serves it; see README):
// the day and month models and the enums that this project's code reads.
package com.kizitonwose.calendarview.model

import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth

/** Whose month a day cell belongs to: in-dates before a month's first day, out-dates after its last. */
enum class DayOwner { PREVIOUS_MONTH, THIS_MONTH, NEXT_MONTH }

enum class ScrollMode { CONTINUOUS, PAGED }

data class CalendarDay(val date: LocalDate, val owner: DayOwner)

/** One item of the calendar: a month's weeks (or, with fewer rows allowed, a part of them). */
data class CalendarMonth(val yearMonth: YearMonth, val weekDays: List<List<CalendarDay>>) {
    val year: Int
        get() = yearMonth.year
}
