package ch.braravex.daysy.calendar.model

/**
 * State of the calendar.
 */
enum class CalendarMode {
    /**
     * WEEK changes how a day renders only when its entity is also selected, as DayModel.isWeekMode
     * requires.
     */
    MONTH, WEEK
}
