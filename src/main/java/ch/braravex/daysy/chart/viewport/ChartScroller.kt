package ch.braravex.daysy.chart.viewport

import android.content.Context
import android.graphics.Point
import android.widget.OverScroller
import ch.braravex.daysy.chart.data.Viewport

/**
 * Simple encapsulation of the scrolling logic.
 *
 * Zooming and moving the viewport is based on standard coordinates and not screen coordinates.
 * This means that the user could have zoomed into the viewport and then scrolls to see portions of the chart
 * that are currently not visible.
 */
internal class ChartScroller(context: Context) {

    /**
     * Scratch copies reused on each call to avoid allocation. contentSize is filled by
     * computeMaxPixelSize.
     */
    private val viewport = Viewport()
    private val contentSize = Point()
    private val overScroller: OverScroller = OverScroller(context)

    fun advanceScroll(): Boolean {
        return overScroller.computeScrollOffset()
    }

    /**
     * The viewport might have been modified by gestures from outside this scroller,
     * so any running animation is stopped and the current viewport is copied.
     */
    fun syncViewport(transformer: ChartTransformer): Boolean {
        overScroller.abortAnimation()
        viewport.copyFrom(transformer.currentViewport)
        return true
    }

    /**
     * Moves viewport. Parameters are in pixels.
     *
     * @param distanceX the distanceX which was already converted to pixels using this
     * transformers dimensions
     * @param distanceY the distanceY which was already converted to pixels using this
     * transformers dimensions
     */
    fun scrollBy(transformer: ChartTransformer, distanceX: Float, distanceY: Float, scrollResult: ScrollResult): Boolean {
        // get current data range from viewport as well es current view aka chart dimensions
        val maxViewport = transformer.maxViewport
        val currentViewport = transformer.currentViewport
        val plotRect = transformer.plotRect

        val canScrollLeft = currentViewport.left > maxViewport.left
        val canScrollRight = currentViewport.right < maxViewport.right
        // A drag counts as allowed when it heads toward a side that still has room. A zero
        // distance passes whenever either side has room.
        val canScrollX = (canScrollLeft && distanceX <= 0) || (canScrollRight && distanceX >= 0)

        // On the Y axis top holds the larger value, so room remains while top is below the maximum
        // top.
        val canScrollTop = currentViewport.top < maxViewport.top
        val canScrollBottom = currentViewport.bottom > maxViewport.bottom
        val canScrollY = (canScrollTop && distanceY <= 0) || (canScrollBottom && distanceY >= 0)

        // check if scrolling is allowed
        if (canScrollX || canScrollY) {
            // handler scrolling
            transformer.computeMaxPixelSize(contentSize)

            // compute scroll offsets normalized to data dimensions
            val dataDistanceX = distanceX * currentViewport.width / plotRect.width()
            // Negated because pixel y grows downward while data y grows upward.
            val dataDistanceY = -distanceY * currentViewport.height / plotRect.height()

            // move viewport
            val x = currentViewport.left + dataDistanceX
            val y = currentViewport.top + dataDistanceY

            transformer.moveViewportTo(x, y)
        }

        // Written even when nothing moved, so the caller can tell which axis took the drag.
        scrollResult.apply {
            this.canScrollX = canScrollX
            this.canScrollY = canScrollY
        }

        return canScrollX || canScrollY
    }

    fun scrollByOffset(transformer: ChartTransformer, offset: Int): Boolean {
        transformer.computeMaxPixelSize(contentSize)
        viewport.copyFrom(transformer.currentViewport)

        // Pixel offset of the viewport's left edge within the full content. With content 2000 px,
        // bounds from 0 to 100 wide and left at 25, this gives 500.
        val viewportOffset = (contentSize.x * (viewport.left - transformer.maxViewport.left) / transformer.maxViewport.width).toInt()
        val viewportStartX = viewportOffset + offset

        // The scroll is only started when the plot would stay fully inside the content. Otherwise
        // nothing animates and false is returned.
        if (viewportStartX + transformer.plotRect.width() <= contentSize.x && viewportStartX >= 0) {
            overScroller.abortAnimation()
            overScroller.startScroll(viewportOffset, 0, offset, 0)
            return true
        }

        return false
    }

    /**
     * Apply scroll by pixel.
     */
    fun applyScroll(transformer: ChartTransformer): Boolean {

        // Maps the scroller's pixel position back to data coordinates on each frame. For example,
        // with maxViewport left 0 and width 100, content 2000 px and currX 500, x is 25.
        if (overScroller.computeScrollOffset()) {

            // Compute the new viewport.
            val maxViewport = transformer.maxViewport

            transformer.computeMaxPixelSize(contentSize)

            val x = maxViewport.left + (maxViewport.width * overScroller.currX / contentSize.x)
            // Subtracted because pixel offsets grow downward from the top edge.
            val y = maxViewport.top - (maxViewport.height * overScroller.currY / contentSize.y)

            transformer.moveViewportTo(x, y)

            return true
        }

        return false
    }

    /**
     * Init fling animation.
     *
     * @return always true
     */
    fun fling(velocityX: Float, velocityY: Float, transformer: ChartTransformer): Boolean {
        // compute current position in pixel
        transformer.computeMaxPixelSize(contentSize)
        viewport.copyFrom(transformer.currentViewport)

        val startX = (contentSize.x * (viewport.left - transformer.maxViewport.left) / transformer.maxViewport.width).toInt()
        val startY = (contentSize.y * (transformer.maxViewport.top - viewport.top) / transformer.maxViewport.height).toInt()

        // start fling animation
        overScroller.abortAnimation()

        val widthInPixels = transformer.plotRect.width()
        val heightInPixels = transformer.plotRect.height()

        overScroller.fling(startX,
                startY,
                -velocityX.toInt(),
                -velocityY.toInt(),
                0,
                contentSize.x - widthInPixels + 1,
                0,
                contentSize.y - heightInPixels + 1)

        return true
    }

    fun stop() {
        overScroller.abortAnimation()
    }

    /**
     * Mutable so one instance can be reused for every scroll event.
     */
    data class ScrollResult(var canScrollX: Boolean = false, var canScrollY: Boolean = false)

}
