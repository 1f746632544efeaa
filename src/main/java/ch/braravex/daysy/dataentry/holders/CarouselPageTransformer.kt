/*
 * Gives the pager a carousel look by computing, for each page, how far its centre lies from the
 * pager's centre. That distance shrinks the page, shifts it toward the middle and lowers its
 * elevation, so the centred page stays at full size and on top.
 */
package ch.braravex.daysy.dataentry.holders

import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.R
import ch.braravex.daysy.util.dpToPx

class CarouselPageTransformer(
    private val context: Context,
    private val viewPager: ViewPager2
) : ViewPager2.PageTransformer {
    private val baseOffset = dpToPx(20)
    private val pageMargin = context.resources.getDimensionPixelOffset(R.dimen.carousel_page_margin)

    override fun transformPage(page: View, position: Float) {
        val viewCenterX = page.left - viewPager.scrollX + page.measuredWidth / 2

        val parentCenter = viewPager.measuredWidth / 2

        val viewDistanceFromParentCenter = viewCenterX - parentCenter

        // Worked example: in a 1000 px wide pager, a page whose centre is 500 px off the middle
        // gets 500 * 0.17 / 1000 = 0.085, so it is scaled to 0.915.
        val ratioDistanceFromParentCenter = Math.abs(viewDistanceFromParentCenter) * FACTOR / viewPager.measuredWidth

        val ratioDistanceFromMinimumScale = 1 - ratioDistanceFromParentCenter // Because we want the maximum scale to be 1

        val translation = (ratioDistanceFromParentCenter * page.measuredWidth) / 2.0f

        val offset = baseOffset + ratioDistanceFromMinimumScale * pageMargin + translation

        // Multiplying by position pulls side pages toward the centre from either side, since
        // position is negative on the left and positive on the right, while the centred page at
        // position 0 is not shifted.
        page.translationX = position * -offset

        if (ratioDistanceFromMinimumScale > 0) {
            page.scaleX = ratioDistanceFromMinimumScale
            page.scaleY = ratioDistanceFromMinimumScale
        }

        ViewCompat.setElevation(page, ratioDistanceFromMinimumScale)

    }

    companion object {
        private const val FACTOR = 0.17f
    }
}
