package ch.braravex.daysy.chart.viewport

import android.content.Context
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/**
 * Handles touch events for zoom, fling, marker placement and scrolling.
 *
 * The actual scrolling logic is delegated to the ChartScroller class, which makes it independent
 * from touch input too.
 */
internal class GestureHandler(private val context: Context, private val chart: Chart) {

    private val scroller = chart.scroller
    internal val zoomController = ZoomController(ZoomType.HORIZONTAL)

    // Whether a scroll or fling animation is running
    private var animating = false

    // Scaling
    private var scaleEnabled = true
    // Set when a scale gesture zoomed during the current touch sequence.
    private var scaled: Boolean = false

    // Scrolling
    private var dragged: Boolean = false
    private var touchDownPoint = PointF() // Used to detect the gesture direction

    var onAnimationEnd: (() -> Unit)? = null

    private val scaleDetector = ScaleGestureDetector(context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    if (scaleEnabled) {
                        scroller.stop()
                        // Mirror the detected scale factor around 1.
                        val finalScale = 2.0F - detector.scaleFactor
                        val scale =
                                if (finalScale.isInfinite())
                                    1.0F
                                else
                                    finalScale

                        val zoomed = zoomController.zoom(chart.transformer, detector.focusX, detector.focusY, scale)

                        // Once a zoom has happened, scroll and fling are ignored until the finger
                        // lifts.
                        if (zoomed)
                            scaled = true

                        return zoomed
                    }
                    return false
                }
            }
    )

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

        private val scrollResult = ChartScroller.ScrollResult()

        // Returning true is what makes GestureDetector deliver the rest of the gesture. Syncing
        // also aborts any running fling.
        override fun onDown(e: MotionEvent): Boolean {
            // Keep touch starting point to detect only horizontal scrolling when parent is a ScrollView
            touchDownPoint.set(e.x, e.y)
            // sync the scroller with the current viewport
            scroller.syncViewport(chart.transformer)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            if (scaled) return false
            // scroll the view
            dragged = true
            setAnimating(true)
            scroller.scrollBy(chart.transformer, distanceX, distanceY, scrollResult)
            // Only horizontal scroll counts as handled. A vertical-only drag reports false, so the
            // parent can take it.
            return scrollResult.canScrollX

        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            if (scaled) return false

            // Fling the view
            dragged = true
            setAnimating(true)
            return scroller.fling(velocityX, velocityY, chart.transformer)
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // A tap while an animation runs only stops it. A tap on a still chart selects a point.
            if (scroller.advanceScroll()) {
                // If animation is running just stop it.
                scroller.stop()
                return true
            }

            // Select the data point at position x
            chart.selectionHandler.selectAtX(e.x)

            return true
        }
    })

    internal fun handleTouch(event: MotionEvent): Boolean {
        var needsInvalidate = scaleDetector.onTouchEvent(event)

        // The gesture detector is not fed during a pinch, so a pinch cannot also scroll.
        if (!scaleDetector.isInProgress) {
            if (gestureDetector.onTouchEvent(event)) {
                needsInvalidate = true
            }
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (needsInvalidate) {
                    // One pointer down to start scrolling or zooming: keep the parent from intercepting.
                    setParentInterceptAllowed(false)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (needsInvalidate && isVerticalGesture(event)) {
                    // Mostly vertical movement: let the parent intercept again.
                    setParentInterceptAllowed(true)
                }
                // The drag continues but this move was not consumed, for example because the edge
                // was reached, so the parent may intercept.
                if (!needsInvalidate && dragged) {
                    setParentInterceptAllowed(true)
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Gesture end, restore parent intercept touch.
                setParentInterceptAllowed(true)
                dragged = false
                scaled = false

                // If a fling is still running after the lift, animating stays true and
                // advanceScrollAnimation ends it later.
                if (!scroller.advanceScroll()) {
                    setAnimating(false)
                }
            }
            else -> {
                // Ignore all other events
            }
        }

        return needsInvalidate
    }

    /**
     * Runs every frame from computeScroll. The animation only ends once the scroller stops and no
     * finger is dragging.
     */
    fun advanceScrollAnimation(): Boolean {
        return if (scroller.applyScroll(chart.transformer)) {
            true
        } else {
            if (!dragged) {
                setAnimating(false)
            }

            false
        }
    }

    /**
     * Set the animating state and invoke [onAnimationEnd] when moving from animating state to not animating state.
     */
    private fun setAnimating(animating: Boolean) {
        // Only a change from animating to idle fires onAnimationEnd, so it fires once per scroll
        // or fling.
        if (this.animating != animating) {
            this.animating = animating
            if (!animating) {
                onAnimationEnd?.invoke()
            }
        }
    }

    private fun isVerticalGesture(event: MotionEvent): Boolean {
        // True when vertical travel exceeds horizontal travel.
        return Math.abs(event.x - touchDownPoint.x) < Math.abs(event.y - touchDownPoint.y)
    }


    private fun setParentInterceptAllowed(allowed: Boolean) {
        chart.parent.requestDisallowInterceptTouchEvent(!allowed)
    }
}
