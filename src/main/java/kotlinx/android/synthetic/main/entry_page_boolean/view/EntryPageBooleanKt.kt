// Replaces the kotlin-android-extensions plugin's synthetic view properties (the plugin no longer
// exists): the views of layout entry_page_boolean that the code reads, each found by its id.
package kotlinx.android.synthetic.main.entry_page_boolean.view

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import ch.braravex.daysy.R

/**
 * Each access searches again; a view of another class under this id fails the cast.
 */
val View.title: TextView get() = findViewById(R.id.title)
/**
 * The other layouts' files declare the same names; the import decides which is used.
 */
val View.yes: RadioButton get() = findViewById(R.id.yes)
val View.no: RadioButton get() = findViewById(R.id.no)
val View.radioGroup: RadioGroup get() = findViewById(R.id.radioGroup)
val View.infoText: TextView get() = findViewById(R.id.infoText)
