package ch.braravex.daysy.chart.data

/**
 * Data line set defines a set of lines 
 */
data class DataLineSet(
        val lines: List<DataLine>
)
