package ch.braravex.daysy.chart.data

/**
 * Defines one line 
 */
data class DataLine(
        val x1: Float, // x axis coordinates
        val y1: Float, // y axis coordinates
        val x2: Float, // x axis coordinates
        val y2: Float, // y axis coordinates
        val obj: Any?  // Any object that is linked to the line
)
