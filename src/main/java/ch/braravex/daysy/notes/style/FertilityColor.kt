package ch.braravex.daysy.notes.style

import ch.braravex.daysy.R

// colorAttr is a theme attribute holding the status color
enum class FertilityColor(
    val colorAttr: Int
) {
    /**
     * Resolved at draw time against the active theme.
     */
    RED(R.attr.fertilityStatusRed),
    GREEN(R.attr.fertilityStatusGreen),
    BLUE(R.attr.fertilityStatusBlue),
    YELLOW(R.attr.fertilityStatusYellow),
    GRAY(R.attr.fertilityStatusGray)
}
