// Replaces the kotlin-android-extensions plugin's synthetic view properties (the plugin no longer
// exists): the views of layout timeline_screen that the code reads, each found by its id.
package kotlinx.android.synthetic.main.timeline_screen

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.R

/**
 * Each access searches again, and throws if no view has this id.
 */
val View.viewPagerVisual: ViewPager2 get() = findViewById(R.id.viewPagerVisual)
val View.viewPagerCard: ViewPager2 get() = findViewById(R.id.viewPagerCard)
