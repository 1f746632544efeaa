/*
 * Draws a chart's temperature data onto a canvas: a polyline through the points, an icon or dot
 * per point, heart markers near the top and the high/low/average lines. Every draw method maps
 * data values to pixels through the chart's transformer and re-tints the drawables from the
 * current theme first, so a theme change shows on the next frame. Readings are held to the current
 * scale's min and max, and a y of 0 counts as no reading, which breaks the curve. A value animator
 * drives the icon fraction and requests redraws. The renderer is also the drawables' callback, so
 * an icon invalidating itself redraws the chart.
 */
package ch.braravex.daysy.chart.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.animation.OvershootInterpolator
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import ch.braravex.daysy.R
import ch.braravex.daysy.chart.data.DataPoint
import ch.braravex.daysy.chart.viewport.Chart
import ch.braravex.daysy.chart.temperature.TemperatureScale
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.model.DaysyEntity
import ch.braravex.daysy.model.HighLowAvgLineData
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.util.dpToPxFloat
import ch.braravex.daysy.util.drawDrawable

class DataRenderer(
    private val chart: Chart,
    context: Context,
    initialTemperatureScale: TemperatureScale,
) : Drawable.Callback {
    private val transformer = chart.transformer

    private val curvePaint = Paint()
    private val dotPaint = Paint()
    private val solidPaint = Paint()
    private val dashedPaint = Paint()
    private val curvePath = Path()

    /**
     * Passed to drawDrawable with each point icon. It stays at 1 until the animator runs, then
     * follows the interpolated fraction, which can go briefly above 1 because of the overshoot.
     */
    private var animationFraction = 1f
    private val topOffset = dpToPxFloat(3f)
    private val iconOffset = dpToPxFloat(8f)

    var enabled = true
    var suspended = false
    /**
     * Assigning the scale also sets the clamping bounds below, which start from the constructor's
     * scale.
     */
    var temperatureScale = initialTemperatureScale
        set(value) {
            field = value
            minValue = value.min
            maxValue = value.max
        }

    /**
     * These are the clamping bounds for the curve and the arrow decisions, and the
     * temperatureScale setter keeps them in step with the scale.
     */
    private var minValue = initialTemperatureScale.min
    private var maxValue = initialTemperatureScale.max

    init {
        curvePaint.isAntiAlias = true
        curvePaint.style = Paint.Style.STROKE
        curvePaint.strokeWidth = dpToPxFloat(1f)
        curvePaint.color = Color.parseColor("#D8D8D8")

        dotPaint.isAntiAlias = true
        dotPaint.style = Paint.Style.FILL
        dotPaint.color = Color.BLUE

        val outlineColor = Color.parseColor("#8ABAD3")
        val strokeWidth = dpToPxFloat(1f)
        solidPaint.isAntiAlias = true
        solidPaint.style = Paint.Style.STROKE
        solidPaint.strokeWidth = strokeWidth
        solidPaint.color = outlineColor

        dashedPaint.isAntiAlias = true
        dashedPaint.style = Paint.Style.STROKE
        dashedPaint.strokeWidth = strokeWidth
        dashedPaint.pathEffect = DashPathEffect(
            floatArrayOf(dpToPxFloat(8f), dpToPxFloat(4f)),
            0f,
        )
        dashedPaint.color = outlineColor
    }

    /**
     * Distance in pixels by which a point may lie outside the transformer's area and still be
     * drawn. Curve points, icons and data-line endpoints all use this margin.
     */
    private val hitRadius = dpToPxFloat(20f)

    private val heartDrawable = ContextCompat.getDrawable(context, R.drawable.ic_heart_default)!!

    /**
     * Runs from 0 to 1 over 500 ms. Each frame stores the interpolated fraction and posts an
     * invalidate for the next animation frame, so the icons are redrawn with the new fraction.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 500L
        interpolator = OvershootInterpolator(3f)
        addUpdateListener {
            animationFraction = it.animatedFraction
            ViewCompat.postInvalidateOnAnimation(chart)
        }
    }

    // Arrow drawables for data points beyond chart bounds
    private val arrowUpDrawable = context.getDrawable(R.drawable.arrow_up)!!
    private val arrowDownDrawable = context.getDrawable(R.drawable.arrow_down)!!

    /**
     * Looks up the text colour for the current theme name and tints the heart and both arrows with
     * it. Every draw method calls this first, so no separate refresh is needed after a theme
     * switch.
     */
    fun updateTints() {
        heartDrawable.setTint(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))
        arrowUpDrawable.setTint(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))
        arrowDownDrawable.setTint(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))
    }

    fun startAnimation() {
        updateTints()
        animator.start()
    }

    /**
     * Marks every point icon invisible without restarting it. drawIcons makes each icon it draws
     * visible again.
     */
    fun hideIcons() {
        updateTints()
        val points = chart.data?.points ?: return
        for (point in points) {
            point.icon?.setVisible(false, false)
        }
    }

    fun drawCurve(canvas: Canvas) {
        updateTints()
        val points = chart.data?.points ?: return
        // One point or none cannot form a line, so nothing is drawn.
        if (!shouldDraw() || points.size <= 1) return

        curvePath.reset()

        var first = true
        for (point in points) {
            // A y of 0 means no reading, so the next valid point starts a new subpath with moveTo
            // instead of joining across the gap. For example, y values 36.5, 0, 36.7 give two
            // separate subpaths.
            if (point.y == 0f) {
                first = true
                continue
            }

            val pixel = transformer.toPixelX(point.x)
            // A reading outside the scale is pinned to its nearest edge, so the curve runs along
            // the border instead of leaving the chart.
            val ty = point.y.coerceIn(minValue, maxValue)
            val pixelY = transformer.toPixelY(ty)
            // A skipped point does not reset first, so the path joins the visible points on either
            // side of it.
            if (!transformer.containsWithMargin(pixel, pixelY, hitRadius)) continue

            if (first) {
                curvePath.moveTo(pixel, pixelY)
                first = false
            } else {
                curvePath.lineTo(pixel, pixelY)
            }
        }

        canvas.drawPath(curvePath, curvePaint)
    }

    fun drawIcons(canvas: Canvas) {
        updateTints()
        val points = chart.data?.points ?: return
        if (!shouldDraw()) return

        val rect = transformer.paddedRect
        val topY = rect.top + topOffset

        for (point in points) {
            val xPos = transformer.toPixelX(point.x)

            // Check if point is above or below chart bounds
            val yPos = if (point.y == 0f) {
                // No temperature: only the heart icon is drawn
                0f
            } else if (point.y < minValue) {
                // Below minimum - draw arrow down and clamp to the minimum
                val bottomY = transformer.toPixelY(minValue)
                // The down arrow sits iconOffset pixels below the minimum line, and the returned y
                // puts the point's icon on that line.
                val arrowYPos = bottomY + iconOffset
                canvas.drawDrawable(arrowDownDrawable, xPos, arrowYPos, gravity = Gravity.BOTTOM)
                bottomY
            } else if (point.y > maxValue) {
                // Above maximum - draw arrow up and clamp to the maximum
                val topYVal = transformer.toPixelY(maxValue)
                // The up arrow sits iconOffset pixels above the maximum line, and the point's icon
                // is drawn on that line.
                val arrowYPos = topYVal - iconOffset
                canvas.drawDrawable(arrowUpDrawable, xPos, arrowYPos, gravity = Gravity.TOP)
                topYVal
            } else {
                // Normal point within bounds
                transformer.toPixelY(point.y)
            }

            // A point without a reading gets only its heart at the top, with no bounds check.
            if (point.y == 0f) {
                drawHeartIcon(point, canvas, xPos, topY)
                continue
            } else if (!transformer.containsWithMargin(xPos, yPos, hitRadius)) {
                continue
            }

            val icon = point.icon
            if (icon != null) {
                // Making the renderer the icon's callback means the icon's own invalidations
                // redraw the chart.
                icon.callback = this
                icon.setVisible(true, false)
                canvas.drawDrawable(icon, xPos, yPos, animationFraction, Gravity.CENTER_VERTICAL)
            } else {
                // A point with no icon falls back to a blue dot with a 5 dp radius.
                canvas.drawCircle(xPos, yPos, dpToPxFloat(5f), dotPaint)
            }

            drawHeartIcon(point, canvas, xPos, topY)
        }
    }

    fun drawHeartIcon(point: DataPoint, canvas: Canvas, xPos: Float, topY: Float) {
        updateTints()
        // The heart is drawn only when the point's object is a DaysyEntity whose fertility
        // information reports coitus. Any other object, or missing information, draws nothing.
        val entity = point.obj as? DaysyEntity
        val isCoitus = entity?.fertilityInformation?.isCoitus() ?: false
        if (isCoitus) {
            canvas.drawDrawable(heartDrawable, xPos, topY, gravity = Gravity.BOTTOM)
        }
    }

    fun drawDataLines(canvas: Canvas) {
        updateTints()
        if (!shouldDraw()) return
        val lines = chart.dataLines?.lines ?: return

        for (line in lines) {
            val p0 = transformer.toPixels(line.x1, line.y1)
            val p1 = transformer.toPixels(line.x2, line.y2)
            // Only draw line if at least one endpoint is within bounds
            if (!transformer.containsWithMargin(p0.x, p0.y, hitRadius) &&
                !transformer.containsWithMargin(p1.x, p1.y, hitRadius)) {
                continue
            }

            val highLow = line.obj as? HighLowAvgLineData
            // A line is dashed only when its object is a HighLowAvgLineData with isHigh set. All
            // other lines, including those with no object, are solid.
            val paint = if (highLow?.isHigh == true) dashedPaint else solidPaint

            canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paint)
        }
    }

    /**
     * Either flag alone stops the curve, the icons and the data lines. hideIcons does not consult
     * it.
     */
    private fun shouldDraw(): Boolean {
        if (suspended) return false
        if (!enabled) return false
        return true
    }

    override fun invalidateDrawable(who: Drawable) {
        chart.invalidate()
    }

    /**
     * Scheduled frames are ignored, so drawables here redraw only through invalidateDrawable.
     */
    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {}

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {}
}
