package cz.selvinix.daysyview.ttrs

import cz.selvinix.daysyview.ttrs.cycle.CycleRecord
import cz.selvinix.daysyview.ttrs.cycle.CycleStatus
import cz.selvinix.daysyview.ttrs.cycle.DetailedCycleRecord
import cz.selvinix.daysyview.ttrs.cycle.IntTuple
import cz.selvinix.daysyview.ttrs.cycle.MeasurementPair
import cz.selvinix.daysyview.ttrs.cycle.SettingsRecord
import cz.selvinix.daysyview.ttrs.cycle.TaggedValue
import cz.selvinix.daysyview.ttrs.cycle.TempMeasurement

/**
 * Mutable holder for the values of one sync; the lists are fixed instances that are filled in
 * place.
 */
class SyncData {
  var syncQueue: Array<CycleStatus>? = null
  var settings = TaggedValue()
  var deviceSettings = SettingsRecord()
  val events = ArrayList<CycleRecord>()
  var userData = DetailedCycleRecord()
  val records = ArrayList<TempMeasurement>()
  var preferences = IntTuple()
  /**
   * Settable only inside this class, so callers read state but cannot replace it.
   */
  var state = MeasurementPair()
    private set
}
