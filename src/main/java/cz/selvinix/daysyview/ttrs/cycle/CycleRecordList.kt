package cz.selvinix.daysyview.ttrs.cycle

/**
 * Concrete CycleRecord list; the generic bound fixes the cast target in RecordList.
 */
class CycleRecordList : RecordList<CycleRecord>() //typed list container
