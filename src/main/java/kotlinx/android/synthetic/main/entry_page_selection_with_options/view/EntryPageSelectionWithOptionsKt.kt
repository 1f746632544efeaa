// Replaces the kotlin-android-extensions plugin's synthetic view properties (the plugin no longer
// exists): the views of layout entry_page_selection_with_options that the code reads, each found by its id.
package kotlinx.android.synthetic.main.entry_page_selection_with_options.view

import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import ch.braravex.daysy.R
import ch.braravex.daysy.common.DaysyCheckBox

/**
 * Each access searches the tree again, and throws if no view has the id.
 */
val View.title: TextView get() = findViewById(R.id.title)
val View.optionsTitle: TextView get() = findViewById(R.id.optionsTitle)
val View.radioGroup: RadioGroup get() = findViewById(R.id.radioGroup)
/**
 * A plain CheckBox under this id would fail the cast to DaysyCheckBox.
 */
val View.checkbox: DaysyCheckBox get() = findViewById(R.id.checkbox)
val View.infoText: TextView get() = findViewById(R.id.infoText)
