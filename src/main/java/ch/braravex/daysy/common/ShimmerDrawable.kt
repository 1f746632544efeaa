/*
 * Fills a rounded rectangle with a diagonal two-colour gradient and slides that gradient sideways
 * while its TimeAnimator runs. A change of bounds rebuilds the shader and the clip path. Each tick
 * turns the elapsed time into a horizontal offset and invalidates, and draw clips to the path
 * before painting with the shifted shader.
 */
package ch.braravex.daysy.common

import android.animation.TimeAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable

class ShimmerDrawable(
    private val startColor: Int,
    private val endColor: Int,
    private val durationMs: Int,
    private val cornerRadius: Float
) : Drawable(),
    Animatable, TimeAnimator.TimeListener {
    private val animator = TimeAnimator()
    private val paint = Paint()
    private lateinit var path: Path
    private var offset = 0f

    init {
        animator.setTimeListener(this)
    }

    override fun onBoundsChange(bounds: Rect) {
        // The gradient runs from the top-left to the bottom-right of the bounds, and MIRROR tiling
        // repeats it reversed beyond them, so any shift still shows a continuous band.
        paint.shader = LinearGradient(
            0f, 0f, bounds.width().toFloat(),
            bounds.height().toFloat(), startColor, endColor, Shader.TileMode.MIRROR
        )
        path = Path()
        path.addRoundRect(
            RectF(bounds),
            cornerRadius,
            cornerRadius,
            Path.Direction.CW
        )
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.clipPath(path)
        // Translating after clipping moves only the painted shader, while the rounded clip stays
        // fixed on the bounds.
        canvas.translate(offset, 0f)
        canvas.drawPaint(paint)
        canvas.restore()
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {
        // no-op
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun start() {
        animator.start()
    }

    override fun stop() {
        animator.cancel()
    }

    override fun isRunning(): Boolean {
        return animator.isRunning
    }

    override fun onTimeUpdate(animation: TimeAnimator, totalTime: Long, deltaTime: Long) {
        // The offset grows with total time and is never wrapped: with a duration of 1000 ms and a
        // width of 200 px, it is 100 px at 500 ms and 400 px at 2 s.
        val fraction = totalTime / durationMs.toFloat()
        offset = fraction * bounds.width()
        invalidateSelf()
    }
}
