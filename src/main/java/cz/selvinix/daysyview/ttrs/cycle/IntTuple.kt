package cz.selvinix.daysyview.ttrs.cycle

//groups related int values
class IntTuple(//<member>
        val dayOfCycle: Int? = -1, //day of cycle identifier
        val maxCount: Int? = -1, //maximum number of items
        val minCount: Int? = -1, //minimum number of items
        val startIndex: Int? = -1, //start index in some container
        val endIndex: Int? = -1 //end index in some container
) : Record {

    /**
     * Field-by-field equality over all five nullable values.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val intTuple = other as IntTuple

        // Boxed Int comparison, so a null field equals only null.
        if (dayOfCycle != intTuple.dayOfCycle) return false
        if (maxCount != intTuple.maxCount) return false
        if (minCount != intTuple.minCount) return false
        if (startIndex != intTuple.startIndex) return false
        return endIndex == intTuple.endIndex
    }

}//class IntTuple
