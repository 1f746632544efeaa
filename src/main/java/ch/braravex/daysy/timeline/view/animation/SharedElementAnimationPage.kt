package ch.braravex.daysy.timeline.view.animation

/**
 * Interface describing a view page containing a shared element animation delegate.
 */
interface SharedElementAnimationPage {

    /**
     * Pages passed to SharedElementPageTransformer must implement this or construction throws.
     */
    val sharedElementAnimationDelegate: SharedElementAnimationDelegate
}
