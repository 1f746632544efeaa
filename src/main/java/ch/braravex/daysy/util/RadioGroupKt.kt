package ch.braravex.daysy.util

import android.widget.RadioGroup
import androidx.core.view.children

fun RadioGroup.setAllEnabled(value: Boolean) {
    // Sets the enabled state on each child view of this group.
    children.forEach {
        it.isEnabled = value
    }
}
