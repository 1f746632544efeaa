/*
 * Draws the chart's selection marker: a vertical line at the selected pixel x and a rounded bubble
 * above the padded plot area. Both draw methods re-read the theme colors, then stop early if the
 * decorator is hidden or no marker x exists. The bubble snaps the marker x to a data slot and
 * looks up that point, keeping it in a one-entry cache that clearCache empties. The bubble's
 * content is chosen in priority order: low-temperature arrow, fever arrow, the point's own icon
 * for a zero value, otherwise the formatted temperature.
 */
package ch.braravex.daysy.chart.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import ch.braravex.daysy.R
import ch.braravex.daysy.chart.data.DataPoint
import ch.braravex.daysy.chart.viewport.Chart
import ch.braravex.daysy.chart.viewport.ChartTransformer
import ch.braravex.daysy.chart.temperature.TemperatureScale
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.util.ViewHelper
import ch.braravex.daysy.util.dpToPx
import ch.braravex.daysy.util.dpToPxFloat
import ch.braravex.daysy.util.drawDrawable

/**
 * Draws selection visual elements: the vertical line, the text bubble with
 * the selected temperature value, and fertility phase icons (fever arrow,
 * low-temperature arrow, or the point's own icon).
 *
 * All text is rendered via [Canvas.drawText] - no View widgets are used.
 */
class SelectionDecorator(
    private val chart: Chart,
    context: Context,
    private var temperatureScale: TemperatureScale,
) {
    /**
     * Suppresses both draw methods, though colors are still refreshed before the check.
     */
    private var hidden = false

    /**
     * Last looked-up point, matched by its x against the snapped x; reset only by clearCache.
     */
    private var cachedPoint: DataPoint? = null
    private val transformer: ChartTransformer = chart.transformer

    // Pre-allocated paints
    private val linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = dpToPxFloat(1f)
        color = Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()])
    }

    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()])
        textSize = dpToPxFloat(10f)
    }

    private val fillPaint = Paint().apply {
        color = Color.parseColor(ThemeColors.backgroundColors[Preferences.themeName.get()])
        style = Paint.Style.FILL
    }

    // Pre-allocated drawing objects
    private val cornerRadius = dpToPxFloat(4f)
    private val minBubbleWidth = dpToPx(37)
    private val minBubbleHeight = dpToPx(18)
    private val textBounds = Rect()
    private val bubbleRect = RectF()
    private val padding = dpToPxFloat(2f)
    private val arrowUp: Drawable = context.getDrawable(R.drawable.arrow_up)!!
    private val arrowDown: Drawable = context.getDrawable(R.drawable.arrow_down)!!

    /**
     * Only the text changes on the next draw; the cached point is kept, since the cache holds
     * points, not strings.
     */
    fun setTemperatureScale(scale: TemperatureScale) {
        temperatureScale = scale
    }

    fun setHidden(hidden: Boolean) {
        this.hidden = hidden
    }

    /**
     * Reads the theme name again on every call and is run at the start of each draw, so a theme
     * change shows on the next frame; arrows are tinted with the text color.
     */
    fun refreshColors() {
        linePaint.color = Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()])
        textPaint.color = Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()])
        fillPaint.color = Color.parseColor(ThemeColors.backgroundColors[Preferences.themeName.get()])
        arrowUp.setTint(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))
        arrowDown.setTint(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))
    }

    fun drawSelectionLine(canvas: Canvas) {
        refreshColors()
        if (hidden) return
        // A null marker means nothing is selected, so nothing is drawn.
        val selectedX = chart.selectionHandler.markerPixelX ?: return

        val rect = transformer.paddedRect
        // Starts 14dp above the padded top, the same y as the bubble's bottom edge, so the line
        // runs from the bubble down to the plot's bottom.
        val lineStartY = rect.top - dpToPxFloat(14f)
        canvas.drawLine(
            selectedX,
            lineStartY,
            selectedX,
            rect.bottom.toFloat(),
            linePaint,
        )
    }

    fun drawSelectionBubble(canvas: Canvas) {
        refreshColors()
        if (hidden) return
        val selectedX = chart.selectionHandler.markerPixelX ?: return

        val rect = transformer.paddedRect
        val bubbleBottom = rect.top - dpToPxFloat(14f)
        // The snapped x is used only for the lookup; the bubble itself is centered on the raw
        // marker x.
        val snappedX = chart.selectionHandler.snapToNearestX(selectedX)

        // Reuses the last looked-up point while the snapped x is unchanged, so dragging within one
        // slot avoids repeated findPointAtValue calls. A null result is also cached, so it is
        // looked up again on every draw until clearCache is called.
        val point = cachedPoint?.takeIf { it.x == snappedX } ?: chart.selectionHandler.findPointAtValue(snappedX).also {
            cachedPoint = it
        }

        // Text is empty both when no point is found and when the point's y is 0, because
        // formatValue maps 0 to an empty string.
        val text = if (point == null) "" else formatValue(point.y)

        textPaint.getTextBounds(text, 0, text.length, textBounds)
        // The bubble is never smaller than the minimum size, even for empty text.
        val bubbleHeight = maxOf(textBounds.height(), minBubbleHeight)
        val bubbleWidth = maxOf(textBounds.width(), minBubbleWidth)
        // Integer halving, then widened to float
        val halfWidth = (bubbleWidth / 2).toFloat()
        bubbleRect.set(
            selectedX - halfWidth,
            bubbleBottom - bubbleHeight,
            selectedX + halfWidth,
            bubbleBottom,
        )

        // Fill + outline
        canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, fillPaint)
        // The outline is drawn after the fill so the border stays visible on top of it.
        canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, linePaint)

        val entity = point?.obj as? DaysyEntity
        // Integer division: a height of 37 gives 18.
        val halfHeight = bubbleHeight / 2

        // Low temperature wins over fever. A zero-value point draws only its icon, or nothing if
        // it has none, and never text.
        when {
            entity?.fertilityInformation?.hasLowTemperature() == true -> {
                canvas.drawDrawable(arrowDown, selectedX, bubbleBottom - halfHeight)
            }
            entity?.fertilityInformation?.hasFever() == true -> {
                canvas.drawDrawable(arrowUp, selectedX, bubbleBottom - halfHeight)
            }
            point != null && point.y == 0f -> {
                point.icon?.let { canvas.drawDrawable(it, selectedX, bubbleBottom - halfHeight) }
            }
            else -> {
                // Ascent is negative, so with halfHeight 18, ascent -10 and descent 3 this gives
                // 14.5, placing the baseline so the glyphs sit centered in the bubble.
                val verticalCenter = halfHeight + (textPaint.ascent() + textPaint.descent()) / 2
                // Center alignment makes selectedX the text's horizontal middle.
                textPaint.textAlign = Paint.Align.CENTER
                canvas.drawText(text, selectedX, bubbleBottom - verticalCenter, textPaint)
            }
        }
    }

    /**
     * Forces the next bubble draw to look the point up again instead of reusing one with the same
     * x.
     */
    fun clearCache() {
        cachedPoint = null
    }

    /**
     * Uses the current temperatureScale unit.
     */
    private fun formatValue(value: Float): String {
        return if (value == 0f) {
            ""
        } else {
            ViewHelper.formatTemperature(
                value.toDouble(),
                temperatureScale.unit,
                2,
                false,
            )
        }
    }
}
