package ch.braravex.daysy.chart.data

/**
 * Data set defines a set of points in the object space
 */
data class DataSet(
        val points: List<DataPoint>
)
