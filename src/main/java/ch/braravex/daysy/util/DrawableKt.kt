/*
 * Draws a drawable at its intrinsic size times scale, centred horizontally on centerX and placed
 * vertically against centerY by gravity.
 */
package ch.braravex.daysy.util

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.Gravity

fun Canvas.drawDrawable(
        drawable: Drawable,
        centerX: Float,
        centerY: Float,
        scale: Float = 1f,
        gravity: Int = Gravity.CENTER_VERTICAL
) {
    val width = drawable.intrinsicWidth * scale
    val height = drawable.intrinsicHeight * scale
    val offsetX = width / 2f
    // TOP puts the drawable's bottom edge on centerY and BOTTOM its top edge; with height 20, TOP
    // gives top centerY−20 and CENTER gives centerY−10.
    val offsetY = when (gravity) {
        Gravity.TOP -> height
        Gravity.BOTTOM -> 0f
        Gravity.CENTER, Gravity.CENTER_VERTICAL -> height / 2f
        else -> throw RuntimeException("Invalid gravity value: $gravity")
    }
    val left = centerX - offsetX
    val top = centerY - offsetY
    drawable.setBounds(
            left.toInt(),
            top.toInt(),
            (left + width).toInt(),
            (top + height).toInt()
    )
    drawable.draw(this)
}
