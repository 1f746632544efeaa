/*
 * Draws the background of the temperature chart: a horizontal grid line at each value of the
 * temperature scale, a rounded label for each value at the left edge, and vertical ticks with date
 * labels where a cycle starts. Each draw method re-reads the theme's text and background colours
 * first, so theme changes appear on the next draw. Pixel positions come from the chart's
 * transformer. labelsHidden suppresses both the temperature labels and the date labels but leaves
 * every line drawn.
 */
package ch.braravex.daysy.chart.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import ch.braravex.daysy.chart.viewport.Chart
import ch.braravex.daysy.chart.temperature.TemperatureScale
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.util.DateFormatter
import ch.braravex.daysy.util.ViewHelper
import ch.braravex.daysy.util.dpToPxFloat

class TemperatureGrid(private val chart: Chart, var temperatureScale: TemperatureScale) {

    var labelsHidden: Boolean = false

    private val transformer = chart.transformer

    private val linePaint = Paint()
    private val labelPaint = Paint()

    private val cornerRadius = dpToPxFloat(4f)
    private val labelPadding = dpToPxFloat(4f)
    private val textBounds = Rect()
    private val labelRect = RectF()

    private val tickLength = dpToPxFloat(9f)
    private val labelOffset = dpToPxFloat(20f)

    init {
        linePaint.isAntiAlias = true
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = dpToPxFloat(1f)
        linePaint.color = Color.parseColor("#D8D8D8")

        labelPaint.isAntiAlias = true
        labelPaint.color = Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()])
        labelPaint.textSize = dpToPxFloat(10f)
    }

    private val labelBackgroundPaint = Paint().apply {
        color = Color.parseColor(ThemeColors.backgroundColors[Preferences.themeName.get()])
        style = Paint.Style.FILL
    }

    /**
     * Only the label paints follow the theme; linePaint keeps its fixed grey.
     */
    fun updateColors() {
        labelPaint.color = Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()])
        labelBackgroundPaint.color = Color.parseColor(ThemeColors.backgroundColors[Preferences.themeName.get()])
    }

    fun drawGridLines(canvas: Canvas) {
        updateColors()
        val rect = transformer.paddedRect
        val left = rect.left.toFloat()
        val right = rect.right.toFloat()

        for (temperature in temperatureScale.values) {
            val pixelY = transformer.toPixelY(temperature)
            canvas.drawLine(left, pixelY, right, pixelY, linePaint)
        }
    }

    fun drawTemperatureLabels(canvas: Canvas) {
        updateColors()
        if (labelsHidden) return

        // Labels start 8 dp from the canvas's left edge, whatever the padded rect's position.
        val labelX = dpToPxFloat(8f)

        for (temperature in temperatureScale.values) {
            val pixelY = transformer.toPixelY(temperature)

            val text = formatTemperature(temperature)
            labelPaint.getTextBounds(text, 0, text.length, textBounds)

            // The background box is the text bounds grown by labelPadding on every side and
            // centred on the grid line. For example, text 12 px high at pixelY 100 spans from 94
            // minus the padding to 106 plus the padding.
            val left = labelX - labelPadding
            val top = pixelY - textBounds.height() / 2 - labelPadding
            val right = labelX + textBounds.width() + labelPadding
            val bottom = pixelY + textBounds.height() / 2 + labelPadding
            labelRect.set(left, top, right, bottom)

            canvas.drawRoundRect(labelRect, cornerRadius, cornerRadius, labelBackgroundPaint)

            // Moves the baseline by half of ascent plus descent so the text's middle lands on the
            // grid line. Ascent is negative, so with an ascent of -10 and a descent of 3 the
            // baseline sits 3.5 px below pixelY.
            val ty = pixelY - (labelPaint.ascent() + labelPaint.descent()) / 2
            labelPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(text, labelX, ty, labelPaint)
        }
    }

    fun drawTimeTicks(canvas: Canvas) {
        updateColors()
        val rect = transformer.paddedRect
        val top = rect.top.toFloat()
        val bottom = rect.bottom.toFloat()

        val data = chart.data?.points ?: return

        for (point in data) {
            // The unchecked cast requires each point's object to be a DaysyEntity. Only points on
            // cycle day 1 get a tick, and a point with null fertility information is skipped.
            val entity = point.obj as DaysyEntity
            if (entity.fertilityInformation?.cycleDay != 1) continue

            val pixelX = transformer.toPixelX(point.x)
            // The check uses the top edge at this x with a 2 dp tolerance.
            if (!transformer.containsWithMargin(pixelX, top, tickTolerance)) continue

            // The tick spans the whole padded height and extends tickLength below it. The date
            // label sits lower still, at labelOffset.
            canvas.drawLine(pixelX, top, pixelX, bottom + tickLength, linePaint)

            if (!labelsHidden) {
                val text = DateFormatter.formatDate(entity.date)
                canvas.drawText(text, pixelX, bottom + labelOffset, labelPaint)
            }
        }
    }

    /**
     * Formats the value with the scale's unit.
     */
    fun formatTemperature(value: Float): String =
        ViewHelper.formatTemperature(value.toDouble(), temperatureScale.unit, 1)

    /**
     * Declared after the init block but read only while drawing, so its initialisation order makes
     * no difference.
     */
    private val tickTolerance = dpToPxFloat(2f)
}
