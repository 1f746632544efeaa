package ch.braravex.daysy.chart.view

import android.content.Context
import android.graphics.Canvas
import ch.braravex.daysy.chart.viewport.Chart
import ch.braravex.daysy.chart.viewport.ChartLayer
import ch.braravex.daysy.chart.temperature.TemperatureScale

/**
 * Draws the grid, average curve and selection layers of the chart in a set order, all sharing one
 * temperature scale.
 */
class ChartRenderer(
    chart: Chart,
    context: Context,
    initialTemperatureScale: TemperatureScale
) : ChartLayer {
    private var temperatureScale = initialTemperatureScale
    private var visible = false
    private var curveEnabled = true
    private val temperatureLayer = SelectionDecorator(chart, context, temperatureScale)
    private val averageLayer = DataRenderer(chart, context, temperatureScale)
    private val gridLayer = TemperatureGrid(chart, temperatureScale)

    fun setVisible(visible: Boolean) {
        this.visible = visible
        // A true value hides the selection, suspends the average layer and hides the grid labels.
        this.temperatureLayer.setHidden(this.visible)
        this.averageLayer.suspended = this.visible
        this.gridLayer.labelsHidden = this.visible
    }

    fun setCurveEnabled(enabled: Boolean) {
        this.curveEnabled = enabled
        this.averageLayer.enabled = curveEnabled
    }

    /**
     * Every layer gets the new scale so that grid, curve and selection stay aligned.
     */
    fun setTemperatureScale(temperatureScale: TemperatureScale) {
        this.temperatureScale = temperatureScale
        this.temperatureLayer.setTemperatureScale(temperatureScale)
        this.averageLayer.temperatureScale = temperatureScale
        this.gridLayer.temperatureScale = temperatureScale
    }

    override fun draw(canvas: Canvas) {
        // Order sets the overlap: grid and ticks at the back, then data and curve, the selection
        // line, icons, the selection bubble, and the temperature labels on top.
        gridLayer.drawGridLines(canvas)
        gridLayer.drawTimeTicks(canvas)
        averageLayer.drawDataLines(canvas)
        averageLayer.drawCurve(canvas)
        temperatureLayer.drawSelectionLine(canvas)
        averageLayer.drawIcons(canvas)
        temperatureLayer.drawSelectionBubble(canvas)
        gridLayer.drawTemperatureLabels(canvas)
    }

    override fun stopAnimations() {
        averageLayer.hideIcons()
    }

    override fun invalidate() {
        temperatureLayer.clearCache()
    }

    fun resetAverages() {
        averageLayer.startAnimation()
    }

}
