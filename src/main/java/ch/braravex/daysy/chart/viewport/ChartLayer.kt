package ch.braravex.daysy.chart.viewport

import android.graphics.Canvas

/**
 * Generic interface for the different chart layers. Implementations are able to have
 * render cache, which is invalidated by calling [ChartLayer.invalidate].
 */
interface ChartLayer {
    /**
     * Causes the renderer to invalidate a previous cache
     */
    fun invalidate()

    /**
     * Stop all pending animations
     */
    fun stopAnimations()

    /**
     * Draw this layer on the given canvas.
     * @param canvas the Canvas instance to draw this chart on
     */
    fun draw(canvas: Canvas)
}
