/*
 * Keeps the marker as a pixel x and finds data points by turning pixels into chart values,
 * rounding them, and binary-searching the points by x. Moving the selection first tries to scroll
 * the chart under the marker and moves the marker only when that is refused.
 */
package ch.braravex.daysy.chart.viewport

import ch.braravex.daysy.chart.data.DataPoint

/**
 * Chart selection logic including scrolling for selection, see [Chart].
 */
internal class SelectionHandler(private val chart: Chart) {
    private val transformer: ChartTransformer = chart.transformer

    /**
     * setSelectedValue converts its data value through toPixelX.
     */
    var markerPixelX: Float? = null
        private set

    var selectionListener: ((xPos: Float) -> Unit)? = null

    fun selectAtX(x: Float) {
        val point = findPointAtX(x)
        if (point != null) {
            setSelectedAndNotify(point.x)
        }
    }

    /**
     * Works with data values, not pixels.
     */
    fun selectValue(value: Float) = setSelectedAndNotify(value)
    fun snapToNearestX(x: Float): Float {
        return roundValue(transformer.toChartX(x))
    }

    fun findPointAtX(x: Float) = findPointAtValue(snapToNearestX(x))
    fun findPointAtValue(value: Float): DataPoint? {
        return chart.data?.points?.run {
            // The search needs points sorted by ascending x and matches only an exact x. For
            // example, a pixel that maps to 4.6 rounds to 5 and finds only a point whose x is 5.0;
            // otherwise the result is null.
            binarySearch { compareValues(it.x, value) }
                    .let {
                        if (it >= 0) this[it] else null
                    }
        }
    }

    fun getSelectedPoint(): DataPoint? {
        return markerPixelX?.let { findPointAtX(it) }
    }

    fun setSelectedValue(value: Float) {
        markerPixelX = transformer.toPixelX(value)

    }

    fun scrollSelection(toX: Float) {
        markerPixelX?.let { markerPos ->
            val pixelX = transformer.toPixelX(toX)
            val offsetX = pixelX - markerPos

            // For example, a marker at 100 px and a target at 160 px give an offset of 60. If the
            // chart can scroll 60 px, the marker stays at 100; otherwise it jumps to 160.
            if (!chart.scroller.scrollByOffset(transformer, offsetX.toInt())) {
                markerPixelX = pixelX
            }
        }
    }

    private fun roundValue(value: Float): Float {
        // Ties go to the even integer, so 2.5 becomes 2.
        return kotlin.math.round(value)
    }

    private fun setSelectedAndNotify(value: Float) {
        setSelectedValue(value)
        selectionListener?.invoke(value)
    }

    internal fun refreshSelection() {
        markerPixelX?.let {
            val newVal = snapToNearestX(it)
            scrollSelection(newVal)
            selectionListener?.invoke(newVal)
        }
    }
}
