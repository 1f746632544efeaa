/*
 * Holds per-theme colour strings and a drawable resource, each map keyed by the theme names
 * "light" and "dark". A lookup with any other name returns null.
 */
package ch.braravex.daysy.common

import ch.braravex.daysy.R

object ThemeColors {
    val backgroundColors = mapOf(
        "light" to "#ffffff",
        "dark" to "#1C1D1E"
    )

    val textColors = mapOf(
        "light" to "#000000",
        "dark" to "#ffffff"
    )

    val indicatorBackgroundRes = mapOf(
        "light" to R.drawable.calendar_month_scroll_indicator_background,
        "dark" to R.drawable.calendar_month_scroll_indicator_background_dark
    )

    val surfaceColors = mapOf(
        "light" to "#EEEEEF",
        "dark" to "#2C2D2E"
    )

    val dividerColors = mapOf(
        "light" to "#949494",
        "dark" to "#D8D8D8"
    )
}
