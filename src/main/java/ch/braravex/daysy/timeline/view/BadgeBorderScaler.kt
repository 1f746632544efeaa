package ch.braravex.daysy.timeline.view

import android.content.Context

import ch.braravex.daysy.R
import ch.braravex.daysy.common.BadgeDrawable
import ch.braravex.daysy.notes.style.DayFill

import kotlin.math.abs

/**
 * Adjusts the border width of outlined badges while they are scaled during the shared element animation.
 */
class BadgeBorderScaler(context: Context, borderWidthRes: Int) {

    private val badgeBorderWidthPx: Int = context.resources.getDimensionPixelSize(borderWidthRes)
    /**
     * Only for the chart border resource is the factor inverted, so the two badge kinds scale
     * toward each other's proportions.
     */
    private val borderScale: Float = if (borderWidthRes == R.dimen.badge_border_width) {
        1f / computeBorderScale(context)
    } else {
        computeBorderScale(context)
    }

    fun applyScale(badgeDrawable: BadgeDrawable, progress: Float) {
        val fill = badgeDrawable.badge?.resolveFill()
        if (fill == DayFill.OUTLINED) {
            // Progress p is turned into 1 - |p|, so progress 0, the page at rest, gives the plain
            // resource width and progress 1 the full factor.
            applyBorderWidth(badgeDrawable, 1 - abs(progress))
        }
    }

    private fun applyBorderWidth(drawable: BadgeDrawable, scale: Float) {
        // At scale 0 the width is badgeBorderWidthPx * borderScale; at scale 1 it is
        // badgeBorderWidthPx. Example: borderScale 2, scale 0.5 gives 1.5 times the base width.
        val borderWidth = badgeBorderWidthPx.toFloat() * (borderScale - scale * (borderScale - 1))
        drawable.borderWidth = borderWidth
    }

    /**
     * The chart border-to-size ratio divided by the today border-to-size ratio, so it is 1 when
     * both badge sizes keep the same proportions.
     */
    private fun computeBorderScale(context: Context): Float {
        val resources = context.resources
        val chartBorderRatio = resources.getDimension(R.dimen.badge_border_width) / resources.getDimension(R.dimen.badge_size_chart)
        return chartBorderRatio / resources.getDimension(R.dimen.badge_border_width_today) * resources.getDimension(R.dimen.badge_size_today)
    }
}
