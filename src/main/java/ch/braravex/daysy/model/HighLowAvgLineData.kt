/*
 * Holds a temperature over a date span, flagged as either high or low.
 */
package ch.braravex.daysy.model

import org.threeten.bp.LocalDate

data class HighLowAvgLineData(
  val startDate: LocalDate,
  val endDate: LocalDate,
  val temperature: Double,
  val isHigh: Boolean
)
