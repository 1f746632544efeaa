/*
 * Mutable holder that gathers one sync's pieces: an optional queue of cycle statuses, device
 * information, statistics, cycle records, a cycle summary, measurements, a start response and
 * readRTC. Each record starts as a default instance rather than null.
 */
package cz.selvinix.daysyview.ttrs

import cz.selvinix.daysyview.ttrs.cycle.CycleRecord
import cz.selvinix.daysyview.ttrs.cycle.CycleStatus
import cz.selvinix.daysyview.ttrs.cycle.DetailedCycleRecord
import cz.selvinix.daysyview.ttrs.cycle.IntTuple
import cz.selvinix.daysyview.ttrs.cycle.MeasurementPair
import cz.selvinix.daysyview.ttrs.cycle.SettingsRecord
import cz.selvinix.daysyview.ttrs.cycle.TaggedValue
import cz.selvinix.daysyview.ttrs.cycle.TempMeasurement

class SyncData {
  var syncQueue: Array<CycleStatus>? = null
  var deviceInformation = TaggedValue()
  var statistics = SettingsRecord()
  /**
   * Both lists are fixed references that are filled in place, so readers keep seeing the same list
   * objects.
   */
  val cycles = ArrayList<CycleRecord>()
  var cyclesSummary = DetailedCycleRecord()
  val measurements = ArrayList<TempMeasurement>()
  var startResponse = IntTuple()
  /**
   * Settable only inside this class, so callers read readRTC but cannot replace it.
   */
  var readRTC = MeasurementPair()
    private set
}
