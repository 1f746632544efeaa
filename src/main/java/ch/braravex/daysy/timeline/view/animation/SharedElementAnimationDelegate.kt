/*
 * Defines the contract a page offers SharedElementPageTransformer: shared element bounds, prepare,
 * per-frame transforms, reset.
 */
package ch.braravex.daysy.timeline.view.animation

import android.graphics.Rect

/**
 * Delegate to execute page transitions
 */
interface SharedElementAnimationDelegate {

    val sharedElementBounds: Rect

    fun prepare()

    fun applyAnimationFrame(fraction: Float, translationX: Float, translationY: Float, scaleX: Float, scaleY: Float)

    fun reset()
}
