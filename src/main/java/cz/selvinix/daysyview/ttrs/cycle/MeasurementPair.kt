package cz.selvinix.daysyview.ttrs.cycle

/**
 * Both times start as an all-zero DateTime.
 */
class MeasurementPair : Record {
    //<member>
    val rtcTime: DateTime
    val storedTime: DateTime

    //</member>

    init {
        rtcTime = DateTime(0, 0, 0, 0, 0, 0)
        storedTime = DateTime(0, 0, 0, 0, 0, 0)
    }//constructor

}//class MeasurementPair
