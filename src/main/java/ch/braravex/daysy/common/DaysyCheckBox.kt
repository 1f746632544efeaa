/*
 * Check box that always reports a right-to-left layout direction and can change its checked state
 * without calling its listener. It keeps its own copy of the listener so that the silent path can
 * detach it and reattach it.
 */
package ch.braravex.daysy.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatCheckBox

class DaysyCheckBox : AppCompatCheckBox {
    private var checkedChangeListener: CompoundButton.OnCheckedChangeListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun getLayoutDirection(): Int {
        return View.LAYOUT_DIRECTION_RTL
    }

    /**
     * With notify false, the listener is removed for this one assignment and then restored, so
     * listeners never see that change.
     */
    fun setCheckedNotifying(checked: Boolean, notify: Boolean) {
        if (notify) {
            isChecked = checked
        } else {
            super.setOnCheckedChangeListener(null)
            isChecked = checked
            super.setOnCheckedChangeListener(checkedChangeListener)
        }
    }

    override fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        // The listener is stored before it is passed on, so setCheckedNotifying can put the same
        // listener back.
        checkedChangeListener = listener
        super.setOnCheckedChangeListener(listener)
    }
}
