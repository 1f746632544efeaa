/*
 * Turns scale factors into viewport changes on a ChartTransformer, keeping the chart point under
 * the given pixel in place. A cumulative zoomScale is kept, and any step that would take it
 * outside 1 to 1.4 is rejected. Only the axes allowed by zoomType are changed. applyZoomPadding
 * rebuilds a viewport from the given bounds and the stored zoomScale without notifying the
 * listener.
 */
package ch.braravex.daysy.chart.viewport

import android.graphics.PointF

internal class ZoomController(private var zoomType: ZoomType) {
    private val pivot = PointF()
    private var zoomScale = 1f

    fun zoom(transformer: ChartTransformer, pixelX: Float, pixelY: Float, scale: Float): Boolean {
        val newWidth = transformer.currentViewport.width * scale
        val newHeight = transformer.currentViewport.height * scale

        // A pixel outside the plot area rejects the zoom before zoomScale is touched.
        if (!transformer.tryPixelToChart(pixelX, pixelY, pivot)) return false

        // The accumulated zoom is kept within its limits.
        val newZoomScale = zoomScale * scale
        // With zoomScale 1.2 and scale 1.25 the product is 1.5, which is above 1.4, so nothing
        // changes.
        if (newZoomScale < MIN_ZOOM || newZoomScale > MAX_ZOOM) return false
        zoomScale = newZoomScale

        val rect = transformer.plotRect
        // Left is chosen so the pivot stays at pixelX under the new width.
        val left = pivot.x - ((pixelX - rect.left) * newWidth / rect.width())
        // Top adds the offset because chart y grows upward while pixel y grows downward.
        val top = pivot.y + ((pixelY - rect.top) * newHeight / rect.height())
        setViewportForZoomType(transformer, left, top, left + newWidth, top - newHeight, true)
        return true
    }

    fun applyZoomPadding(
        transformer: ChartTransformer,
        maxLeft: Float,
        maxTop: Float,
        maxRight: Float,
        maxBottom: Float
    ) {
        val nowWidth = maxRight - maxLeft
        val nowHeight = maxTop - maxBottom
        val isHorizontal = zoomType == ZoomType.HORIZONTAL || zoomType == ZoomType.HORIZONTAL_AND_VERTICAL
        val isVertical = zoomType == ZoomType.VERTICAL || zoomType == ZoomType.HORIZONTAL_AND_VERTICAL
        // Widens each side by half the extra span; width 10 at zoomScale 1.4 gives dx 2, so the
        // viewport spans 14.
        val dx = if (isHorizontal) (nowWidth * (zoomScale - 1)) / 2 else 0f
        val dy = if (isVertical) (nowHeight * (zoomScale - 1)) / 2 else 0f
        transformer.setViewport(maxLeft - dx, maxTop + dy, maxRight + dx, maxBottom - dy, false)
    }

    private fun setViewportForZoomType(transformer: ChartTransformer, left: Float, top: Float, right: Float, bottom: Float, notify: Boolean) {
        val current = transformer.currentViewport
        val currentLeft = current.left
        val currentTop = current.top
        val currentRight = current.right
        val currentBottom = current.bottom

        when (zoomType) {
            ZoomType.HORIZONTAL_AND_VERTICAL -> transformer.setViewport(left, top, right, bottom, notify)
            // HORIZONTAL keeps the current top and bottom, and VERTICAL keeps the current left and
            // right.
            ZoomType.HORIZONTAL -> transformer.setViewport(left, currentTop, right, currentBottom, notify)
            ZoomType.VERTICAL -> transformer.setViewport(currentLeft, top, currentRight, bottom, notify)
        }
    }

    companion object {
        private const val MIN_ZOOM = 1f
        private const val MAX_ZOOM = 1.4f
    }
}
