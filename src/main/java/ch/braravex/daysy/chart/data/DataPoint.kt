package ch.braravex.daysy.chart.data

import android.graphics.drawable.Drawable

/**
 * Defines one value point in the graph
 */
data class DataPoint(
        val x: Float,
        val y: Float,
        val obj: Any? = null,
        var icon: Drawable? = null
)
