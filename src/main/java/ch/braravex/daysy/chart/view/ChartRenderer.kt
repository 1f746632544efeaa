/*
 * Combines three drawing layers (grid, data and selection) into one chart layer that shares the
 * same chart, context and temperature scale. Each setter passes its state on to whichever layers
 * use it, so the renderer keeps no drawing logic of its own. The draw method then paints the
 * layers in a fixed back-to-front order.
 */
package ch.braravex.daysy.chart.view

import android.content.Context
import android.graphics.Canvas
import ch.braravex.daysy.chart.viewport.Chart
import ch.braravex.daysy.chart.viewport.ChartLayer
import ch.braravex.daysy.chart.temperature.TemperatureScale

class ChartRenderer(
    chart: Chart,
    context: Context,
    initialTemperatureScale: TemperatureScale
) : ChartLayer {
    private var temperatureScale = initialTemperatureScale
    private var loading = false
    private var curveEnabled = true
    private val selectionLayer = SelectionDecorator(chart, context, temperatureScale)
    private val dataLayer = DataRenderer(chart, context, temperatureScale)
    private val gridLayer = TemperatureGrid(chart, temperatureScale)

    fun setLoading(loading: Boolean) {
        this.loading = loading
        // While loading, the selection is hidden, the data layer suspended and the grid labels hidden.
        this.selectionLayer.setHidden(this.loading)
        this.dataLayer.suspended = this.loading
        this.gridLayer.labelsHidden = this.loading
    }

    fun setCurveEnabled(enabled: Boolean) {
        this.curveEnabled = enabled
        this.dataLayer.enabled = curveEnabled
    }

    fun setTemperatureScale(temperatureScale: TemperatureScale) {
        this.temperatureScale = temperatureScale
        this.selectionLayer.setTemperatureScale(temperatureScale)
        this.dataLayer.temperatureScale = temperatureScale
        this.gridLayer.temperatureScale = temperatureScale
    }

    /**
     * Each call paints over the previous ones. Data icons cover the selection line but sit under
     * the selection bubble, and the temperature labels are painted last so nothing hides them.
     */
    override fun draw(canvas: Canvas) {
        gridLayer.drawGridLines(canvas)
        gridLayer.drawTimeTicks(canvas)
        dataLayer.drawDataLines(canvas)
        dataLayer.drawCurve(canvas)
        selectionLayer.drawSelectionLine(canvas)
        dataLayer.drawIcons(canvas)
        selectionLayer.drawSelectionBubble(canvas)
        gridLayer.drawTemperatureLabels(canvas)
    }

    /**
     * Stopping animations only hides the data layer's icons, and invalidating only clears the
     * selection layer's cache; the grid is not touched by either.
     */
    override fun stopAnimations() {
        dataLayer.hideIcons()
    }

    override fun invalidate() {
        selectionLayer.clearCache()
    }

    fun startAnimation() {
        dataLayer.startAnimation()
    }

}
