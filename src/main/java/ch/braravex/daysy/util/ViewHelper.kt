/*
 * Stateless helpers that turn fertility enums into translated labels, resolve theme colours and
 * badge sizes from resources, build and size badge drawables, format temperatures and run small
 * view animations. A badge drawable comes from createBadgeDrawable and is then sized through
 * setDrawableSize, and createSizedBadgeDrawable chains the two in that order. The icon text
 * builders put one ImageSpan over one of two padding spaces, so the icon replaces that space and
 * the other stays as a gap. Nothing is cached, so each call reads the context's resources or theme
 * again.
 */
package ch.braravex.daysy.util

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import androidx.core.content.ContextCompat
import ch.braravex.daysy.R
import ch.braravex.daysy.common.BadgeDrawable
import ch.braravex.daysy.common.ThemeColors
import ch.braravex.daysy.fertility.CervicalFluid
import ch.braravex.daysy.fertility.FlowLevel
import ch.braravex.daysy.fertility.ProtectionType
import ch.braravex.daysy.model.Translations
import ch.braravex.daysy.model.Translations.translate
import ch.braravex.daysy.notes.style.DayStyle
import ch.braravex.daysy.notes.style.DaySize
import ch.braravex.daysy.notes.style.FertilityColor
import ch.braravex.daysy.preferences.Preferences
import ch.braravex.daysy.preferences.TemperatureUnit
import java.util.Locale
import org.threeten.bp.DayOfWeek
import org.threeten.bp.format.TextStyle

object ViewHelper {

    /**
     * Overwrites all four properties at once; pivot and rotation are left as they were.
     */
    fun applyTransform(view: View, translationX: Float, translationY: Float, scaleX: Float, scaleY: Float) {
        view.translationX = translationX
        view.translationY = translationY
        view.scaleX = scaleX
        view.scaleY = scaleY
    }

    /**
     * Copies the layout position relative to the parent, so any translation or scale set through
     * applyTransform is not reflected.
     */
    fun getViewBounds(view: View, rect: Rect) {
        rect.set(view.left, view.top, view.right, view.bottom)
    }

    fun createSizedBadgeDrawable(context: Context, badge: DayStyle, size: Int): Drawable {
        val drawable = createBadgeDrawable(context, badge)
        setDrawableSize(drawable, size)
        return drawable
    }

    /**
     * Badges are square, so the single size sets both width and height; any drawable type other
     * than these two throws RuntimeException.
     */
    fun setDrawableSize(drawable: Drawable, size: Int) {
        when (drawable) {
            is BadgeDrawable ->
                drawable.setSize(size, size)
            is GradientDrawable -> drawable.setSize(size, size)
            else -> throw RuntimeException("Unsupported drawable: $drawable")
        }
    }

    fun createBadgeDrawable(context: Context, badge: DayStyle): Drawable {
        val result = BadgeDrawable(context)
        // The drawable is made invisible without restart before the DayStyle is assigned.
        result.setVisible(false, false)
        result.badge = badge
        return result
    }

    /**
     * Each fertility colour carries a theme attribute, so the same badge colour follows the active
     * theme.
     */
    fun getBadgeColor(context: Context, badgeColor: FertilityColor): Int = getThemeColor(context, badgeColor.colorAttr)

    /**
     * The colour a theme attribute gives in the context's theme.
     */
    fun getThemeColor(context: Context, attrResId: Int): Int =
            TypedValue().also { context.theme.resolveAttribute(attrResId, it, true) }.data

    /**
     * UNKNOWN maps to the shared no_data text here and in the title and description helpers.
     */
    fun getCervicalFluidName(cervicalFluid: CervicalFluid): String {
        return when (cervicalFluid) {
            CervicalFluid.DRY -> translate("dry")
            CervicalFluid.STICKY -> translate("sticky")
            CervicalFluid.CREAMY -> translate("creamy")
            CervicalFluid.EGG_WHITE -> translate("egg_white")
            CervicalFluid.UNKNOWN -> translate("no_data")
        }
    }

    fun getCervicalFluidTitle(cervicalFluid: CervicalFluid): String {
        return when (cervicalFluid) {
            CervicalFluid.DRY -> translate("dry_title")
            CervicalFluid.STICKY -> translate("sticky_title")
            CervicalFluid.CREAMY -> translate("creamy_title")
            CervicalFluid.EGG_WHITE -> translate("egg_white_title")
            CervicalFluid.UNKNOWN -> translate("no_data")
        }
    }

    fun getCervicalFluidDescription(cervicalFluid: CervicalFluid): String {
        return when (cervicalFluid) {
            CervicalFluid.DRY -> translate("dry_desc")
            CervicalFluid.STICKY -> translate("sticky_desc")
            CervicalFluid.CREAMY -> translate("creamy_desc")
            CervicalFluid.EGG_WHITE -> translate("egg_white_desc")
            CervicalFluid.UNKNOWN -> translate("no_data")
        }
    }

    fun getCervicalFluidTimeDescription(cervicalFluid: CervicalFluid): String {
        return when (cervicalFluid) {
            CervicalFluid.DRY -> translate("dry_description_time")
            CervicalFluid.STICKY -> translate("sticky_description_time")
            CervicalFluid.CREAMY -> translate("creamy_description_time")
            CervicalFluid.EGG_WHITE -> translate("egg_white_description_time")
            // Unlike the other cervical fluid helpers, UNKNOWN falls back to the cm_footer text
            // rather than no_data.
            CervicalFluid.UNKNOWN -> translate("cm_footer")
        }
    }

    fun getFlowLevelName(flowLevel: FlowLevel): String {
        return when (flowLevel) {
            FlowLevel.LIGHT -> translate("light")
            FlowLevel.MEDIUM -> translate("medium")
            FlowLevel.HEAVY -> translate("heavy")
            // UNKNOWN yields an empty string rather than a translated placeholder;
            // getProtectionName does the same.
            FlowLevel.UNKNOWN -> ""
        }
    }

    fun getProtectionName(protection: ProtectionType): String {
        return when (protection) {
            ProtectionType.NOT_PROTECTED -> translate("not_protected")
            ProtectionType.PROTECTED -> translate("protected")
            ProtectionType.WITHDRAWAL -> translate("withdrawal")
            ProtectionType.UNKNOWN -> ""
        }
    }


    /**
     * SMALL picks the predicted-day dimension, BIG the regular one, and any other value, null
     * included, the extra size; the result is in whole pixels.
     */
    fun getCalendarBadgeSize(context: Context, size: DaySize?): Int {
        val sizeResId = when (size) {
            DaySize.SMALL -> R.dimen.badge_size_calendar_predicted
            DaySize.BIG -> R.dimen.badge_size_calendar
            else -> R.dimen.badge_size_calendar_extra
        }
        return context.resources.getDimensionPixelSize(sizeResId)
    }

    /**
     * Same mapping as getCalendarBadgeSize, but with the chart dimensions.
     */
    fun getChartBadgeSize(context: Context, size: DaySize?): Int {
        val sizeResId = when (size) {
            DaySize.SMALL -> R.dimen.badge_size_chart_predicted
            DaySize.BIG -> R.dimen.badge_size_chart
            else -> R.dimen.badge_size_chart_extra
        }
        return context.resources.getDimensionPixelSize(sizeResId)
    }

    fun getTodayBadgeSize(context: Context) = context.resources.getDimensionPixelSize(R.dimen.badge_size_today)


    /**
     * Endlessly cycles the image tint through the fertility status colors.
     */
    @JvmStatic
    fun startTintAnimation(view: ImageView): ValueAnimator {
        val animator = ValueAnimator()

        val context = view.context

        val red = getThemeColor(context, R.attr.fertilityStatusRed)
        val green = getThemeColor(context, R.attr.fertilityStatusGreen)

        // Keyframes run red, green, yellow, green, red, so each cycle ends where it started and
        // the infinite repeat shows no jump.
        animator.setIntValues(red, green, getThemeColor(context, R.attr.fertilityStatusYellow), green, red)
        // ArgbEvaluator blends each colour channel; the default integer evaluator would
        // interpolate the packed colour ints as plain numbers.
        animator.setEvaluator(ArgbEvaluator())

        animator.addUpdateListener { animation ->
            val color = animation.animatedValue as Int
            val tint = ColorStateList.valueOf(color)
            view.setImageTintList(tint)
        }
        // One red-to-red cycle lasts 4000 ms; with INFINITE repeat, the returned animator is the
        // caller's handle for cancelling it.
        animator.duration = 4000
        animator.repeatCount = ValueAnimator.INFINITE
        animator.start()
        return animator
    }

    fun animateAppear(view: ImageView) {
        view.alpha = 0f
        view.scaleX = 0f
        view.scaleY = 0f

        // Starting from zero alpha and scale, the overshoot tension of 3 makes the view grow past
        // full size before settling, over 500 ms.
        view.animate()
                .setInterpolator(OvershootInterpolator(3f))
                .setDuration(500)
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .start()
    }

    /**
     * Maps the magnitude of the input to a value clamped to 0..1.
     */
    fun normalizeValue(input: Float): Float {
        var absolute = Math.abs(input)
        // Zero becomes a tiny magnitude, so the division gives a huge value that is then clamped
        // to 1.
        if (absolute == 0f) {
            absolute = 0.0000001f
        }
        // Worked values: 0.01 gives 1 / 0.5 - 1 = 1, 0.015 gives about 0.33 and 0.02 gives 0;
        // smaller magnitudes clamp to 1 and larger ones to 0.
        var normalized = 1f / (absolute * 50f) - 1f
        if (normalized > 1f) {
            normalized = 1f
        }
        if (normalized < 0f) {
            normalized = 0f
        }
        return normalized
    }

    /**
     * Formats a temperature; a value of zero is shown as "-".
     */
    fun formatTemperature(value: Double, unit: TemperatureUnit, digits: Int = 2, appendUnit: Boolean = true, convertUnit: Boolean = false): String =
            when (value) {
                // An exact zero is treated as no reading and shown as a dash before any unit or
                // conversion is applied.
                0.0 -> "-"
                else -> {
                    val unitString = when (appendUnit) {
                        true -> unit.symbol
                        else -> ""
                    }

                    // Conversion happens only for Fahrenheit and only when asked; the stored value
                    // is treated as Celsius.
                    val temperature = when (convertUnit && unit == TemperatureUnit.FARENHEIT) {
                        true -> value.celsiusToFahrenheit()
                        else -> value
                    }

                    // Any digits value other than 1 gives two decimals, e.g. 36.5 becomes 36.50°
                    // followed by the unit symbol; String.format uses the default locale, so the
                    // decimal separator may be a comma.
                    when (digits) {
                        1 -> String.format("%.1f°$unitString", temperature)
                        else -> String.format("%.2f°$unitString", temperature)
                    }
                }
            }

    fun disableClipping(startView: View?) {
        val view = startView ?: return

        // Every ViewGroup from the start view up through its ancestors stops clipping its children
        // and its padding.
        if (view is ViewGroup) {
            view.clipChildren = false
            view.clipToPadding = false
        }

        val parent = view.parent
        // Recursion stops at the first parent that is not a View, which ends the walk at the top
        // of the hierarchy.
        if (parent is View) {
            disableClipping(parent)
        }
    }

    /**
     * Uses the device locale only when its language is among the translated ones, otherwise
     * English; a name containing a dot loses its final character, e.g. "Mo." becomes "Mo".
     */
    fun getShortDayName(dayOfWeek: DayOfWeek) =
            (if (Translations.languages.contains(Locale.getDefault().language))
                Locale.getDefault()
            else Locale.ENGLISH)
                    .let { dayOfWeek.getDisplayName(TextStyle.SHORT, it) }
                    .let { if (it.contains('.')) it.substring(0, it.length - 1) else it }

    fun createIconText(context: Context, iconResId: Int, text: String, tint: Boolean = false): CharSequence {
        // With two leading spaces and a span over index 0 only, the icon replaces the first space
        // and the second separates it from the text.
        val string = SpannableString("  $text")
        string.setSpan(createIconSpan(context, iconResId, tint), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return string
    }

    private fun createIconSpan(context: Context, iconResId: Int, tint: Boolean): ImageSpan {
        // The non-null assertion throws if the resource cannot be loaded.
        val icon = ContextCompat.getDrawable(context, iconResId)!!
        // ImageSpan draws within the drawable's bounds, so they are set to its intrinsic size.
        icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
        if (tint) {
            // The tint is the text colour string that ThemeColors lists for the theme name
            // currently stored in Preferences.
            icon.setTint(Color.parseColor(ThemeColors.textColors[Preferences.themeName.get()]))
        }
        // ALIGN_BASELINE places the icon's bottom on the text baseline.
        return ImageSpan(icon, ImageSpan.ALIGN_BASELINE)
    }

    /**
     * The counterpart of createIconText: the icon replaces the last of two trailing spaces.
     */
    fun appendIcon(context: Context, iconResId: Int, text: String, tint: Boolean = false): CharSequence {
        val string = SpannableString("$text  ")
        // The span covers only the final character, e.g. for "Hi" the string "Hi  " has length 4
        // and the icon takes index 3.
        string.setSpan(createIconSpan(context, iconResId, tint), string.length - 1, string.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return string
    }
}
