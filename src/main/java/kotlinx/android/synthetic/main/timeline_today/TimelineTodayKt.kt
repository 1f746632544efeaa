// Replaces the kotlin-android-extensions plugin's synthetic view properties (the plugin no longer
// exists): the views of layout timeline_today that the code reads, each found by its id.
package kotlinx.android.synthetic.main.timeline_today

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ch.braravex.daysy.R

/**
 * Each access searches again, and throws if no view has this id.
 */
val View.circleToday: ImageView get() = findViewById(R.id.circleToday)
val View.fertilityStatus: TextView get() = findViewById(R.id.fertilityStatus)
