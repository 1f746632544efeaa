package cz.selvinix.daysyview.ttrs.cycle

/**
 * Both ranges start as an all-zero DateTime.
 */
class MeasurementPair : Record {
    //<member>
    val firstRange: DateTime
    val secondRange: DateTime

    //</member>

    init {
        firstRange = DateTime(0, 0, 0, 0, 0, 0)
        secondRange = DateTime(0, 0, 0, 0, 0, 0)
    }//constructor

}//class MeasurementPair
