// Replaces the kotlin-android-extensions plugin's synthetic view properties (the plugin no longer
// exists): the views of layout data_entry_screen that the code reads, each found by its id.
package kotlinx.android.synthetic.main.data_entry_screen.view

import android.view.View
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import ch.braravex.daysy.R

/**
 * Searches the view tree on every access, and throws if no view has this id.
 */
val View.viewPager: ViewPager2 get() = findViewById(R.id.viewPager)
val View.pagerContainer: FrameLayout get() = findViewById(R.id.pagerContainer)
