/*
 * Selects which axes a zoom may change: x, y or both.
 */
package ch.braravex.daysy.chart.viewport

enum class ZoomType {
    HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL
}
