/*
 * Bounds a calendar by start and end month, and a week's first day.
 */
package ch.braravex.daysy.model

import org.threeten.bp.DayOfWeek
import org.threeten.bp.YearMonth

data class CalendarConfig (
    val startMonth: YearMonth,
    val endMonth: YearMonth,
    val firstDayOfWeek: DayOfWeek
)
