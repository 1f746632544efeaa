/*
 * Adds no members; it fixes RecordList's element type to TempMeasurement.
 */
package cz.selvinix.daysyview.ttrs.cycle

class TempMeasurementList : RecordList<TempMeasurement>() {

}//class TempMeasurementList
