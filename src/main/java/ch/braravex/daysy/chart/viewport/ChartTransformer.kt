/*
 * Converts between chart coordinates and pixels inside a view, and keeps the visible window
 * (currentViewport) inside maxViewport. setDimensions builds the base rectangle from the view size
 * minus padding and resets paddedRect and plotRect to it. applyInsets then shrinks both
 * rectangles, while applyInnerInsets shrinks only plotRect. Because setDimensions discards earlier
 * insets, call it before them, and set maxViewport before any viewport. Chart y grows upward, so a
 * viewport's top is its larger value and is drawn at plotRect.top.
 */
package ch.braravex.daysy.chart.viewport

import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import ch.braravex.daysy.chart.data.Viewport
import kotlin.math.max
import kotlin.math.min

internal class ChartTransformer {
    private var viewHeight: Int = 0
    private var viewWidth: Int = 0
    private var onChangeListener: ((Viewport) -> Unit)? = null
    val plotRect = Rect()
    val paddedRect = Rect()
    private val baseRect = Rect()
    val currentViewport = Viewport()
    val maxViewport = Viewport()

    fun setOnChangeListener(listener: ((Viewport) -> Unit)?) {
        onChangeListener = listener
    }

    fun setDimensions(width: Int, height: Int, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) {
        viewWidth = width
        viewHeight = height
        baseRect.set(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        paddedRect.set(baseRect)
        plotRect.set(baseRect)
    }

    fun applyInsets(left: Int, top: Int, right: Int, bottom: Int) {
        paddedRect.left += left
        paddedRect.top += top
        paddedRect.right -= right
        paddedRect.bottom -= bottom
        applyInnerInsets(left, top, right, bottom)
    }

    fun applyInnerInsets(left: Int, top: Int, right: Int, bottom: Int) {
        plotRect.left += left
        plotRect.top += top
        plotRect.right -= right
        plotRect.bottom -= bottom
    }

    fun applyViewport(left: Float, top: Float, right: Float, bottom: Float, notify: Boolean) {
        val candidate = Viewport(left, top, right, bottom)

        // A candidate narrower than the maximum that sticks out past an edge is shifted back
        // inside at the same width; with max 0..10, candidate 8..12 becomes 6..10.
        if (candidate.right > maxViewport.right && candidate.width < maxViewport.width) {
            candidate.translate(maxViewport.right - candidate.right, 0f)
        }
        if (candidate.left < maxViewport.left && candidate.width < maxViewport.width) {
            candidate.translate(maxViewport.left - candidate.left, 0f)
        }
        // Top is the larger y, so a candidate above maxViewport.top is moved down and one below
        // maxViewport.bottom is moved up.
        if (candidate.top > maxViewport.top && candidate.height < maxViewport.height) {
            candidate.translate(0f, maxViewport.top - candidate.top)
        }
        if (candidate.bottom < maxViewport.bottom && candidate.height < maxViewport.height) {
            candidate.translate(0f, maxViewport.bottom - candidate.bottom)
        }

        // Clamp the requested viewport to the maximum viewport.
        currentViewport.left = max(maxViewport.left, candidate.left)
        currentViewport.top = min(maxViewport.top, candidate.top)
        currentViewport.right = min(maxViewport.right, candidate.right)
        currentViewport.bottom = max(maxViewport.bottom, candidate.bottom)

        // The listener gets the live currentViewport object itself, so later calls change what it
        // holds.
        if (notify) {
            onChangeListener?.invoke(currentViewport)
        }
    }

    fun setViewport(left: Float, top: Float, right: Float, bottom: Float, notify: Boolean) {
        applyViewport(left, top, right, bottom, notify)
    }

    fun moveViewportTo(x: Float, y: Float) {
        val viewportWidth = currentViewport.width
        val viewportHeight = currentViewport.height
        // Left is clamped so the full width still fits; with max 0..10 and width 4, x = 9 gives
        // left 6.
        val newLeft = max(maxViewport.left, min(x, maxViewport.right - viewportWidth))
        // Top is clamped between max bottom plus height and max top, so the whole height stays
        // inside.
        val newTop = max(maxViewport.bottom + viewportHeight, min(y, maxViewport.top))
        applyViewport(newLeft, newTop, newLeft + viewportWidth, newTop - viewportHeight, true)
    }

    fun toPixelX(x: Float): Float {
        // Linear map from the viewport onto plotRect; with a 100 px wide plot and viewport 0..10,
        // x = 2.5 lands 25 px right of plotRect.left.
        return plotRect.left + (x - currentViewport.left) * (plotRect.width() / currentViewport.width)
    }

    fun toPixelY(y: Float): Float {
        // Pixel y grows downward, so the offset above the viewport bottom is subtracted from
        // plotRect.bottom.
        return plotRect.bottom - (y - currentViewport.bottom) * (plotRect.height() / currentViewport.height)
    }

    fun toPixels(x: Float, y: Float): PointF = PointF(toPixelX(x), toPixelY(y))

    fun tryPixelToChart(x: Float, y: Float, outValue: PointF): Boolean {
        // The hit test truncates the coordinates to Int; when it fails, false is returned and
        // outValue is left unchanged.
        if (!plotRect.contains(x.toInt(), y.toInt())) return false
        outValue.set(toChartX(x), toChartY(y))
        return true
    }

    fun toChartX(x: Float): Float {
        return currentViewport.left + ((x - plotRect.left) * currentViewport.width / plotRect.width().toFloat())
    }

    fun toChartY(y: Float): Float {
        // Inverse of toPixelY: dividing by the negative plot height turns downward pixels into
        // upward chart values.
        return currentViewport.bottom + ((y - plotRect.bottom) * currentViewport.height / -plotRect.height().toFloat())
    }

    fun computeMaxPixelSize(out: Point) {
        // Pixel size the whole maxViewport would take at the current zoom; a viewport half as wide
        // as max gives twice the plotRect width.
        out.set(
            (maxViewport.width * plotRect.width() / currentViewport.width).toInt(),
            (maxViewport.height * plotRect.height() / currentViewport.height).toInt()
        )
    }

    fun containsWithMargin(x: Float, y: Float, margin: Float): Boolean {
        // The margin widens the accepted area by the same amount on all four sides.
        return x >= plotRect.left - margin &&
            x <= plotRect.right + margin &&
            y <= plotRect.bottom + margin &&
            y >= plotRect.top - margin
    }

    fun setMaxViewport(left: Float, top: Float, right: Float, bottom: Float) {
        // currentViewport is not re-clamped here; the new bounds only take effect on the next
        // applyViewport.
        maxViewport.setBounds(left, top, right, bottom)
    }
}
