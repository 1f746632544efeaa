/*
 * Converts dp to pixels with the system display density; the Int form truncates, so 3 at density
 * 1.5 gives 4.
 */
package ch.braravex.daysy.util

import android.content.res.Resources

val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

val Float.dp: Float
    get() = this * Resources.getSystem().displayMetrics.density

fun dpToPx(dp: Int): Int = dp.dp

fun dpToPxFloat(dp: Float): Float = dp.dp
