// Stand-in for kizitonwose CalendarView 0.3.x's utils package (no registry serves it; see README).
package com.kizitonwose.calendarview.utils

import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth

val LocalDate.yearMonth: YearMonth
    get() = YearMonth.from(this)
