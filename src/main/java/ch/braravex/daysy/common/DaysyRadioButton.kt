/*
 * Radio button that always reports a right-to-left layout direction, whatever its locale or
 * parent, so its start-aligned parts are laid out from the right.
 */
package ch.braravex.daysy.common

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRadioButton

class DaysyRadioButton : AppCompatRadioButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun getLayoutDirection(): Int {
        return LAYOUT_DIRECTION_RTL
    }
}
