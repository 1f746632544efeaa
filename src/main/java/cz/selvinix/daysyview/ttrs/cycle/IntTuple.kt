/*
 * Bundles five nullable indices (first and last record, first and last cycle, first valid record),
 * each defaulting to -1, and treats two tuples as equal only when their classes match exactly and
 * all five indices match.
 */
package cz.selvinix.daysyview.ttrs.cycle

//groups related int values
class IntTuple(//<member>
        val firstRecordIndex: Int? = -1,
        val lastRecordIndex: Int? = -1,
        val firstCycleIndex: Int? = -1,
        val lastCycleIndex: Int? = -1,
        val firstValidRecordIndex: Int? = -1
) : Record {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val intTuple = other as IntTuple

        if (firstRecordIndex != intTuple.firstRecordIndex) return false
        if (lastRecordIndex != intTuple.lastRecordIndex) return false
        if (firstCycleIndex != intTuple.firstCycleIndex) return false
        if (lastCycleIndex != intTuple.lastCycleIndex) return false
        return firstValidRecordIndex == intTuple.firstValidRecordIndex
    }

}//class IntTuple
