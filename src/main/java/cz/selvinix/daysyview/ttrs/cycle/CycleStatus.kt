package cz.selvinix.daysyview.ttrs.cycle

/**
 * Mutable holder pairing a position with a flag; starts at 0 and false.
 */
class CycleStatus {
    //<member>
    var position: Int = 0
    var isMenstruation: Boolean = false
    //</member>
}//class CycleStatus
