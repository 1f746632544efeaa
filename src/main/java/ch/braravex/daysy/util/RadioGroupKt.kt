package ch.braravex.daysy.util

import android.widget.RadioGroup
import androidx.core.g.z

fun RadioGroup.setAllEnabled(value: Boolean) {
    // Sets the enabled state on each item that z.b returns for this group.
    z.b(this).forEach {
        it.isEnabled = value
    }
}
