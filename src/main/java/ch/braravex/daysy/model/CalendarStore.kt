/*
 * Keeps the calendar's list of days and the selected day, and notifies listeners whenever the
 * selection changes. Setting config rebuilds one DaysyEntity per day across its month range and
 * copies in any fertility infos and notes already stored. Setting those maps later patches the
 * existing entities in place. A config must be set before infos or notes, or their setters throw.
 * Navigation helpers select by date, or step one day from today's entity rather than from the
 * current selection.
 */
package ch.braravex.daysy.model

import ch.braravex.daysy.fertility.FertilityInformation
import ch.braravex.daysy.fertility.FertilityNote
import timber.log.Timber
import org.threeten.bp.LocalDate

class CalendarStore : EntitySelector {
    private val listeners = mutableListOf<(entity: DaysyEntity?) -> Unit>()
    lateinit var entities: List<DaysyEntity>

    override var selectedEntity: DaysyEntity? = null
        private set

    var config: CalendarConfig? = null
        set(value) {
            field = value
            // A null config still assigns an empty list, so hasConfig turns true with no days.
            initEntities()
        }
    var fertilityInfos: Map<LocalDate, FertilityInformation>? = null
        set(value) {
            // The value is stored before the check, so a throwing call still keeps the new map for
            // a later config rebuild.
            field = value
            if (!hasConfig()) {
                throw IllegalStateException(
                    "CalendarConfig must be set before setting the fertility infos"
                )
            }
            value?.let {
                for (e in entities) {
                    val info = it.get(e.date)
                    // Dates missing from the new map keep whatever info the entity already had.
                    info?.let { e.fertilityInformation = info }
                }
            }
        }
    var fertilityNotes: Map<LocalDate, FertilityNote>? = null
        set(value) {
            field = value
            if (!hasConfig()) {
                throw IllegalStateException(
                    "CalendarConfig must be set before setting the fertility notes"
                )
            }
            value?.let {
                for (e in entities) {
                    val note = it.get(e.date)
                    // Unlike the infos setter, dates missing from the map get their note cleared
                    // to null.
                    e.fertilityNote = note
                }
            }
        }

    /**
     * indexOf compares by date, so a selection kept from an earlier config still finds the rebuilt
     * day with the same date.
     */
    val selectedIndex: Int
        get() = selectedEntity?.let { entities.indexOf(it) } ?: -1

    /**
     * Today must lie within the range; otherwise indexOf gives -1 and subList(0, -1) throws.
     */
    fun getPastEntities(): List<DaysyEntity> = entities.subList(0, entities.indexOf(todayEntity))

    /**
     * If today is outside the range, the start index becomes 0 and the whole list is returned.
     */
    fun getFutureEntities(): List<DaysyEntity> = entities.subList(entities.indexOf(todayEntity) + 1, entities.size)

    val todayEntity: DaysyEntity?
        get() {
            // Linear search; the result is null when today is outside the configured months.
            val today = LocalDate.now()
            return findEntity(today)
        }

    /**
     * True once any config has been set, even a null one.
     */
    fun hasConfig(): Boolean = this::entities.isInitialized

    override fun addListener(listener: (entity: DaysyEntity?) -> Unit) {
        // Duplicates are detected by equality, which for lambdas usually means the same instance.
        if (!listeners.contains(listener))
            listeners.add(listener)
    }

    override fun selectEntity(entity: DaysyEntity?) {
        // Only the selected object itself is skipped: a day rebuilt by a new config is selected anew.
        if (entity === selectedEntity) {
            return
        }
        // The old entity is cleared and the new one flagged before listeners run, so they see
        // consistent isSelected flags.
        Timber.d("selectEntity: $entity")
        selectedEntity?.let {
            it.isSelected = false
        }
        entity?.let {
            it.isSelected = true
        }
        selectedEntity = entity
        listeners.forEach { listener ->
            listener(entity)
        }
    }

    override fun selectDate(date: LocalDate) {
        // Dates outside the range leave the selection unchanged.
        val entity = findEntity(date)
        if (entity != null) {
            selectEntity(entity)
        }
    }

    fun findEntity(date: LocalDate): DaysyEntity? {
        for (e in entities) {
            if (date == e.date) {
                return e
            }
        }
        return null
    }

    fun selectToday() {
        // If today is outside the range, this clears the selection.
        selectEntity(todayEntity)
    }

    fun selectPrevious() {
        // With today absent, indexOf gives -1, the index becomes -2, and nothing is selected.
        val index = entities.indexOf(todayEntity) - 1
        if (index >= 0) {
            selectEntity(entities[index])
        }
    }

    fun selectNext() {
        // With today absent, the index becomes 0, so the first configured day is selected.
        val index = entities.indexOf(todayEntity) + 1
        if (index < entities.size) {
            selectEntity(entities[index])
        }
    }

    private fun initEntities() {
        val configuredEntities = mutableListOf<DaysyEntity>()
        config?.let {
            Timber.d(
                "Initializing with startMonth=${it.startMonth}, endMonth=${it.endMonth}"
            )
            // Both ends are inclusive; for example, January to February 2020 yields 31 + 29 = 60
            // entities.
            var date = it.startMonth.atDay(1)
            val endDate = it.endMonth
.atEndOfMonth()
            // one entity per day, from the first day of the start month to the last day of the end month
            while (!date.isAfter(endDate)) {
                val entity = DaysyEntity(date)
                entity.fertilityInformation = fertilityInfos?.get(date)
                entity.fertilityNote = fertilityNotes?.get(date)
                configuredEntities.add(entity)
                date = date.plusDays(1)
            }
        }
        entities = configuredEntities
    }
}
