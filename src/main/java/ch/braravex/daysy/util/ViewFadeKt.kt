/*
 * Fades a view in or out by animating alpha; fading out also marks it GONE when the animation
 * ends.
 */
package ch.braravex.daysy.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

fun View.fadeIn() {
    alpha = 0f
    visibility = View.VISIBLE
    // Clearing the listener drops fadeOut's hide-on-end callback.
    animate().alpha(1f).setListener(null)
}

fun View.fadeOut() {
    val view = this
    view.animate()
            .alpha(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = View.GONE
                }
            })
}
