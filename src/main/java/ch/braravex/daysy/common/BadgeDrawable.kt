/*
 * Draws a round day badge whose look follows a DayStyle: a solid dot, a ring, or a dot with a
 * pulsing translucent halo. Setting badge turns the resolved fill and colour into paints and
 * flags, then marks the oval rect stale so that draw rebuilds it from the bounds. For the halo, an
 * ObjectAnimator drives scale between 1.5 and 2.0, and visibility changes pause, resume or start
 * that animator. Callers report the intrinsic size through setSize.
 */
package ch.braravex.daysy.common

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.animation.Interpolator
import ch.braravex.daysy.R
import ch.braravex.daysy.notes.style.DayFill
import ch.braravex.daysy.notes.style.DayStyle
import ch.braravex.daysy.util.ViewHelper

class BadgeDrawable(private val context: Context) : Drawable(), Animatable {
    private val fillPaint = Paint()
    private val strokePaint = Paint()
    private val outerPaint = Paint()
    private val rect = RectF()
    private var running = false
    private var dirty = true
    private var badgeStyle: DayFill = DayFill.FILLED
    private var hasStroke = false
    private var hasOuter = false
    private var colorInt: Int = 0
    private var width: Int = 0
    private var height: Int = 0

    /**
     * The ObjectAnimator writes this through its setter by the property name "scale", so that name
     * and the public setter must stay. Only the halo is scaled.
     */
    var scale: Float = 1.0f
        set(value) {
            field = value
            invalidateSelf()
        }

    /**
     * A new width changes the stroke inset, so the rect is rebuilt before the next draw.
     */
    var borderWidth = context.resources.getDimension(R.dimen.badge_border_width)
        set(value) {
            field = value
            strokePaint.strokeWidth = field
            dirty = true
            invalidateSelf()
        }

    private lateinit var outerScaleAnimator: ObjectAnimator

    /**
     * A null style leaves every paint and flag as it was.
     */
    private fun update(dayStyle: DayStyle?) {
        dayStyle?.let { style ->
            this.badgeStyle = style.resolveFill()
            val color = ViewHelper.getBadgeColor(context, style.resolveColor())
            this.colorInt = color

            // Each fill draws only its own parts, so a stroke or halo of an earlier fill is dropped
            // and the halo's animator stops.
            hasStroke = false
            hasOuter = false
            when (style.resolveFill()) {
                DayFill.FILLED -> {
                    fillPaint.color = color
                    stop()
                }
                DayFill.OUTLINED -> {
                    strokePaint.color = color
                    strokePaint.strokeWidth = borderWidth
                    fillPaint.color = Color.TRANSPARENT
                    hasStroke = true
                    stop()
                }
                DayFill.ANIMATED -> {
                    fillPaint.color = color
                    outerPaint.color = color
                    // Alpha runs from 0 to 255, so 51 keeps the halo mostly see-through around the
                    // solid dot that is drawn over it.
                    outerPaint.alpha = 51
                    hasOuter = true
                    // A hidden badge does not start the pulse here; setVisible starts it once the
                    // drawable is shown.
                    if (isVisible) {
                        start()
                    }
                }
            }
        }
    }

    var badge: DayStyle? = null
        set(value) {
            field = value
            update(value)
            // The new fill may have switched the stroke on or off, which changes the inset, so the
            // rect must be recomputed.
            dirty = true
            invalidateSelf()
        }

    init {
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true
        fillPaint.color = Color.GRAY

        strokePaint.style = Paint.Style.STROKE
        strokePaint.isAntiAlias = true

        outerPaint.style = Paint.Style.FILL
        outerPaint.isAntiAlias = true
        outerPaint.color = Color.GRAY

        setupAnimations()
    }

    override fun draw(canvas: Canvas) {
        if (!ensureValidRect()) {
            return
        }

        // The halo is scaled around the oval's centre, so at scale 2.0 it is twice the badge's
        // size and reaches past its bounds. It is drawn first so that the dot covers its middle.
        if (hasOuter) {
            canvas.save()
            val midX = rect.centerX()
            val midY = rect.centerY()
            canvas.scale(scale, scale, midX, midY)
            canvas.drawOval(rect, outerPaint)
            canvas.restore()
        }

        canvas.drawOval(rect, fillPaint)

        if (hasStroke) {
            canvas.drawOval(rect, strokePaint)
        }
    }

    /**
     * This only stores the size reported as intrinsic width and height; it neither invalidates the
     * drawable nor changes its bounds.
     */
    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    override fun getIntrinsicWidth() = width
    override fun getIntrinsicHeight() = height

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        dirty = true
    }

    private fun ensureValidRect(): Boolean {
        if (dirty) {
            dirty = false
            // A stroke is centred on the oval's edge, so insetting by half its width keeps it
            // inside the bounds: a 4 px border moves each side in by 2 px.
            val strokeInset = if (hasStroke) strokePaint.strokeWidth * 0.5f else 0f
            rect.set(
                bounds.left.toFloat() + strokeInset,
                bounds.top.toFloat() + strokeInset,
                bounds.right.toFloat() - strokeInset,
                bounds.bottom.toFloat() - strokeInset
            )
        }
        return !rect.isEmpty
    }

    private fun setupAnimations() {
        outerScaleAnimator = ObjectAnimator.ofFloat(this, "scale", 1.5f, 2.0f).apply {
            interpolator = PulseInterpolator()
            duration = 1500
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }
    }

    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        // Once started, the animator is only paused and resumed, so it keeps its phase across
        // visibility changes.
        if (outerScaleAnimator.isStarted) {
            if (visible) {
                outerScaleAnimator.resume()
            } else {
                outerScaleAnimator.pause()
            }
        } else {
            // Only a badge with a halo has a pulse to start.
            if (visible && hasOuter) {
                start()
            }
        }

        return super.setVisible(visible, restart)
    }

    /**
     * Alpha and colour filters are ignored; the paints' own colours decide the look.
     */
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun start() {
        // The running flag, not the animator, guards against starting twice or cancelling while
        // idle.
        if (isRunning) {
            return
        }
        running = true
        outerScaleAnimator.start()
        invalidateSelf()
    }

    override fun stop() {
        if (!isRunning) {
            return
        }
        running = false
        outerScaleAnimator.cancel()
        invalidateSelf()
    }

    override fun isRunning() = running

    class PulseInterpolator : Interpolator {
        override fun getInterpolation(input: Float): Float {
            // The output holds at 0 for the first sixth of each pass and at 1 for the last sixth,
            // and rises quadratically in between. Input 0.5 gives (0.333 × 1.5)² ≈ 0.25, and input
            // 0.833 gives nearly 1, so the ends join without a jump.
            if (input < 0.167f) {
                return 0f
            } else if (input > 0.833f) {
                return 1f
            }

            val tempInput = (input - 0.167f) * 3.0f / 2.0f

            return tempInput * tempInput
        }
    }
}
