// Replaces the kotlin-android-extensions plugin's synthetic view properties (the plugin no longer
// exists): the views of layout timeline_chart that the code reads, each found by its id.
package kotlinx.android.synthetic.main.timeline_chart.view

import android.view.View
import android.widget.FrameLayout
import ch.braravex.daysy.R
import ch.braravex.daysy.chart.view.DaysyChartView

/**
 * Each access searches again, and throws if no view has this id.
 */
val View.chartView: DaysyChartView get() = findViewById(R.id.chartView)
val View.fakeChart: FrameLayout get() = findViewById(R.id.fakeChart)
