/*
 * Selection contract: register listeners, select by entity or by date, and read the current
 * choice.
 */
package ch.braravex.daysy.model

import org.threeten.bp.LocalDate

interface EntitySelector {
    fun addListener(listener: (DaysyEntity?) -> Unit)
    fun selectEntity(entity: DaysyEntity?)
    val selectedEntity: DaysyEntity?
    fun selectDate(date: LocalDate)
}
