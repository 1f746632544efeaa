/*
 * Builds an indeterminate progress bar whose animation is a ShimmerDrawable, a rounded gradient
 * that slides sideways. The colours default by the stored theme name, and XML attributes can
 * override the colours, the duration and the corner radius.
 */
package ch.braravex.daysy.common

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import ch.braravex.daysy.R
import ch.braravex.daysy.preferences.Preferences

class AnimatedLoadingSkeleton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : ProgressBar(context, attrs, defStyleAttr) {

    init {
        isIndeterminate = true

        val defaultCornerRadius = context.resources.getDimension(R.dimen.skeleton_gradient_corner_radius)
        // Only the exact theme name "light" selects the light gradient; any other value falls back
        // to the dark colours.
        val defaultStartColor = ContextCompat.getColor(context, if (Preferences.themeName.get() == "light") R.color.skeletonGradientStart else R.color.darkSkeletonGradientStart)
        val defaultEndColor = ContextCompat.getColor(context, if (Preferences.themeName.get() == "light") R.color.skeletonGradientEnd else R.color.darkSkeletonGradientEnd)

        context.obtainStyledAttributes(attrs, R.styleable.AnimatedLoadingSkeleton, 0, 0).apply {
            val startColor = getColor(R.styleable.AnimatedLoadingSkeleton_startColor, defaultStartColor)
            val endColor = getColor(R.styleable.AnimatedLoadingSkeleton_endColor, defaultEndColor)
            // The duration is in milliseconds and is 1000 when the attribute is absent.
            val duration = getInt(R.styleable.AnimatedLoadingSkeleton_animationDuration, 1000)
            val cornerRadius = getDimension(R.styleable.AnimatedLoadingSkeleton_cornerRadius, defaultCornerRadius)
            // The typed array is recycled only after all four values have been read out, since the
            // drawable needs just those values.
            recycle()
            indeterminateDrawable = ShimmerDrawable(startColor, endColor, duration, cornerRadius)
        }
    }
}
