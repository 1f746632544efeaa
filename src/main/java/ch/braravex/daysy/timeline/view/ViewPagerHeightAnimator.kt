/*
 * Gives the visual ViewPager2 a fixed height for each page and fades the card pager so the height
 * change is hidden while the user swipes. During a swipe, transformViewPagerVisualHeight dims the
 * card pager when the target page is taller. Once a page is selected,
 * onViewPagerVisualPageSelected either sets a taller height at once or animates down to a shorter
 * one after a delay, and both paths fade the cards back to full alpha. Both methods share
 * currentPosition and do nothing until enabled is true.
 */
package ch.braravex.daysy.timeline.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.R
import kotlin.math.min
import timber.log.Timber

class ViewPagerHeightAnimator(context: Context,
                              val viewPagerVisual: ViewPager2,
                              private val viewPagerCard: ViewPager2) {

    var enabled: Boolean = false

    private var visualAnimatorSet: AnimatorSet? = null

    /**
     * Holds one pixel height per page position, in the order of the three dimension resources, so
     * any position above 2 throws ArrayIndexOutOfBoundsException.
     */
    private val pageHeights = arrayOf(R.dimen.chart_height, R.dimen.timeline_today_height, R.dimen.timeline_calendar_height).map { context.resources.getDimensionPixelSize(it) }.toTypedArray()

    /**
     * Records the page whose height was last applied, which becomes the old height on the next
     * selection; it starts at 0.
     */
    var currentPosition = 0

    fun onViewPagerVisualPageSelected(position: Int) {
        if (!enabled) {
            return
        }

        val oldHeight = pageHeights[currentPosition]
        val newHeight = pageHeights[position]

        currentPosition = position

        Timber.d("onViewPagerVisualPageSelected, position=$position, oldHeight=$oldHeight, newHeight=$newHeight")

        // Cancels the previous set so an earlier delayed shrink cannot overwrite the height chosen
        // here.
        visualAnimatorSet?.cancel()

        visualAnimatorSet = AnimatorSet().also { set ->
            set.interpolator = AccelerateDecelerateInterpolator()

            // make card view visible again after swiping
            val fading = ObjectAnimator.ofFloat(viewPagerCard, "alpha", viewPagerCard.alpha, 1f)

            // Growing happens at once so the taller page is never clipped, and only the fade-in is
            // animated; equal heights take the animated branch.
            if (newHeight > oldHeight) {
                Timber.d("setting height to $newHeight")
                viewPagerVisual.layoutParams.height = newHeight
                viewPagerVisual.requestLayout()
                set.play(fading)

            } else {
                // Starts from the measured height rather than oldHeight, so a cancelled shrink
                // continues from wherever it stopped.
                val heightAnimation = ValueAnimator.ofInt(viewPagerVisual.measuredHeight, newHeight)
                heightAnimation.addUpdateListener {
                    val value = it.animatedValue as Int
                    Timber.d("setting height with animation to $value")
                    viewPagerVisual.layoutParams.height = value
                    viewPagerVisual.requestLayout()
                }

                set.play(heightAnimation).with(fading)
                // The delay applies to the whole set, so the fade-in also waits 500 ms.
                set.startDelay = 500
            }
            set.start()
        }
    }

    /**
     * Instead of animating the height during scrolling, the cards are faded out while the visual pager
     * still has to grow and faded in again once a page is selected.
     */
    fun transformViewPagerVisualHeight(fromPageNumber: Int, toPageNumber: Int, fraction: Float) {
        if (!enabled) {
            return
        }

        Timber.d("transformViewPagerVisualHeight fromPageNumber=$fromPageNumber, toPageNumber=$toPageNumber, fraction=$fraction")

        val fromPageHeight = pageHeights[fromPageNumber]
        val toPageHeight = pageHeights[toPageNumber]

        // For example, a fraction of 0.2 gives abs 0.6 and an alpha of 0.4, and any fraction of
        // magnitude 1/3 or more gives 0.
        val alpha = 1 - min(kotlin.math.abs(fraction * 3), 1f)

        // The cards are dimmed only while heading to a taller page the pager has not yet reached.
        // Otherwise a dimmed card pager is set to 1 - alpha, which rises as the fraction grows.
        if (toPageHeight > fromPageHeight && toPageHeight != viewPagerVisual.measuredHeight) {
            Timber.d("transformViewPagerVisualHeight alpha=$alpha")
            viewPagerCard.alpha = alpha
        } else {
            if (viewPagerCard.alpha != 1f) {
                viewPagerCard.alpha = 1 - alpha
            }
        }
    }
}
