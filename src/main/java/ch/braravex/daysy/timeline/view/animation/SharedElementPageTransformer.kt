/*
 * Moves and scales a shared element across adjacent pages of a ViewPager2 while it scrolls. The
 * class is registered as both page change callback and page transformer. onPageScrolled works out
 * which page is being left and which entered. transformPage prepares both pages' delegates once
 * and gives each a translation and scale computed from the two shared element bounds.
 * onPageScrollStateChanged resets every prepared delegate when scrolling goes idle or a new drag
 * interrupts settling.
 */
package ch.braravex.daysy.timeline.view.animation

import android.graphics.Rect
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.sign
import timber.log.Timber

class SharedElementPageTransformer(
    private val parent: View,
    private val views: List<View>) : ViewPager2.OnPageChangeCallback(), ViewPager2.PageTransformer {

    /**
     * Rejects any view that is not a SharedElementAnimationPage at construction, so the casts in
     * transformPage hold for every index of views.
     */
    init {
        views.forEach {
            validatePage(it)
        }
    }

    /**
     * Holds the delegates prepared during the current scroll; finishAnimations resets and empties
     * it.
     */
    private val activeDelegates = hashSetOf<SharedElementAnimationDelegate>()

    /**
     * Both are null until the first onPageScrolled with a non-zero offset, so transformPage does
     * nothing before that; afterwards they keep their last values.
     */
    private var fromPageNumber: Int? = null
    private var toPageNumber: Int? = null

    /**
     * Holds the previous scroll state, so a drag that interrupts settling can be detected.
     */
    private var scrollState: Int = 0
    /**
     * Holds the position plus offset from the previous onPageScrolled call, used to derive the
     * direction.
     */
    private var lastPosition: Float = 0f

    /**
     * Listener called on every transformation frame of the page being left, with the from and to page numbers
     * and the fraction as call parameters.
     */
    var pageChangeListener: ((fromPageNumber: Int, toPageNumber: Int, fraction: Float) -> Unit)? = null

    override fun transformPage(page: View, fraction: Float) {
        Timber.d("transformPage fromPageNumber=$fromPageNumber, toPageNumber=$toPageNumber, fraction=$fraction")

        if (fromPageNumber != null && toPageNumber != null) {
            // views is indexed by page position.
            val fromPage = views[fromPageNumber!!] as SharedElementAnimationPage
            val toPage = views[toPageNumber!!] as SharedElementAnimationPage

            val fromDelegate = fromPage.sharedElementAnimationDelegate
            val toDelegate = toPage.sharedElementAnimationDelegate

            // prepare each delegate once until the animations are finished
            if (!activeDelegates.contains(fromDelegate)) {
                fromDelegate.prepare()
                activeDelegates.add(fromDelegate)
            }

            if (!activeDelegates.contains(toDelegate)) {
                toDelegate.prepare()
                activeDelegates.add(toDelegate)
            }

            // on every new frame calculate the shared element's new position and size
            if (page == fromPage) {
                modifyPositions(fromDelegate, true, fromDelegate.sharedElementBounds, toDelegate.sharedElementBounds, fraction)
                pageChangeListener?.invoke(fromPageNumber!!, toPageNumber!!, fraction)
            }
            if (page == toPage) {
                modifyPositions(toDelegate, false, fromDelegate.sharedElementBounds, toDelegate.sharedElementBounds, fraction)
            }
        }
    }

    private fun modifyPositions(delegate: SharedElementAnimationDelegate, isFromPage: Boolean,
                                fromRect: Rect, toRect: Rect, fraction: Float) {

        Timber.d("modifyPositions fromRect=$fromRect, toRect=$toRect")

        val fromX = fromRect.left.toFloat()
        val fromY = fromRect.top.toFloat()
        val toX = toRect.left.toFloat()
        val toY = toRect.top.toFloat()
        val deltaX = toX - fromX
        val deltaY = toY - fromY
        val fromWidth = fromRect.width().toFloat()
        val fromHeight = fromRect.height().toFloat()
        val toWidth = toRect.width().toFloat()
        val toHeight = toRect.height().toFloat()
        val widthChange = toWidth - fromWidth
        val heightChange = toHeight - fromHeight

        // direction is +1 when moving forward and -1 when moving back, so both directions use the
        // same formulas.
        val direction = if (toPageNumber!! > fromPageNumber!!) 1f else -1f

        // Pages at fraction -1, 1 or beyond are off screen and are left untouched.
        if (fraction > -1 && fraction < 1) {
            val screenWidth = parent.width
            // For example, going forward with a parent width of 1000, deltaX 20 and widthChange
            // 40, the leaving page at fraction -0.5 gets translationX 0.5 * 1040 = 520. The
            // screen-width term cancels the page's own shift, leaving a net movement toward the
            // target.
            val translationY = fraction * -1 * direction * (deltaY + heightChange / 2f)
            val translationX = fraction * -1 * direction * (screenWidth * direction + deltaX + widthChange / 2f)
            Timber.d("fromX=$fromX, fromY=$fromY, toX=$toX, toY=$toY, deltaX=$deltaX, deltaY=$deltaY, translationX=$translationX, translationY=$translationY")
            val scaleY: Float
            val scaleX: Float
            if (isFromPage) {
                // Zero-sized bounds keep scale 1 to avoid division by zero. For example,
                // fromHeight 100, heightChange 50 and fraction -0.5 going forward give scale
                // 1.25.
                scaleY = if (fromHeight == 0f) 1f else (fromHeight + fraction * -1 * direction * heightChange) / fromHeight
                scaleX = if (fromWidth == 0f) 1f else (fromWidth + fraction * -1 * direction * widthChange) / fromWidth
            } else {
                scaleY = if (toHeight == 0f) 1f else (toHeight + fraction * -1 * direction * heightChange) / toHeight
                scaleX = if (toWidth == 0f) 1f else (toWidth + fraction * -1 * direction * widthChange) / toWidth
            }

            delegate.applyAnimationFrame(fraction, translationX, translationY, scaleX, scaleY)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Yields +1 when moving forward and -1 when moving back; 0 for no movement falls into the
        // backward branch.
        val direction = sign((position + positionOffset) - lastPosition)
        lastPosition = position + positionOffset

        // At offset 0 a page sits exactly in place, so the pair is kept. For example, position 1
        // with offset 0.3 gives from 1 to 2 when moving forward and from 2 to 1 when moving back.
        if (positionOffset != 0f) {
            if (direction > 0) {
                fromPageNumber = position
                toPageNumber = position + 1
            } else {
                fromPageNumber = position + 1
                toPageNumber = position
            }
        }

        Timber.d("onPageScrolled: position=$position, positionOffset=$positionOffset, direction=$direction, changing toPageNumber to $toPageNumber")
    }

    override fun onPageSelected(position: Int) {
        Timber.d("onPageSelected: $position")
    }

    override fun onPageScrollStateChanged(state: Int) {
        Timber.d("onPageScrollStateChanged: ${stateName(state)}")

        // Because && binds tighter than ||, this fires on IDLE, or on DRAGGING directly after
        // SETTLING.
        if (state == ViewPager2.SCROLL_STATE_IDLE || state == ViewPager2.SCROLL_STATE_DRAGGING && scrollState == ViewPager2.SCROLL_STATE_SETTLING) {
            Timber.d("onPageScrollStateChanged changing fromPageNumber to: $fromPageNumber")

            finishAnimations()
        }

        // Updated after the check so the check sees the previous state.
        scrollState = state
    }

    private fun stateName(state: Int): String {
        return when (state) {
            ViewPager2.SCROLL_STATE_DRAGGING -> "DRAGGING"
            ViewPager2.SCROLL_STATE_SETTLING -> "SETTLING"
            ViewPager2.SCROLL_STATE_IDLE -> "IDLE"
            else -> "Unknown state: $state"
        }
    }

    /**
     * Resets delegates in HashSet order, and clearing the set lets the next scroll prepare them
     * again.
     */
    private fun finishAnimations() {
        activeDelegates.forEach {
            it.reset()
        }
        activeDelegates.clear()
    }

    private fun validatePage(view: View) {
        if (view is SharedElementAnimationPage) {
            return
        }

        throw RuntimeException("Not a SharedElementAnimationPage: ${view.javaClass.name}")
    }
}
