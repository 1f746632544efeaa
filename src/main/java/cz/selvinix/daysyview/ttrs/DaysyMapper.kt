package cz.selvinix.daysyview.ttrs

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import cz.selvinix.daysyview.ttrs.cycle.CycleRecord
import cz.selvinix.daysyview.ttrs.cycle.DateTime
import cz.selvinix.daysyview.ttrs.cycle.DetailedCycleRecord
import cz.selvinix.daysyview.ttrs.cycle.IntTuple
import cz.selvinix.daysyview.ttrs.cycle.MeasurementPair
import cz.selvinix.daysyview.ttrs.cycle.SettingsRecord
import cz.selvinix.daysyview.ttrs.cycle.TaggedValue
import cz.selvinix.daysyview.ttrs.cycle.TempMeasurement

/*
  Basically a lot of helper functions that converts data from daysy to Map objects that can be sent to RN interface
 */

fun daysyDataToMap(daysyData: SyncData): WritableMap {
  // Each key pairs with a differently named SyncData field, so the JS key names are the contract
  // and the field names are not.
  return WritableNativeMap().apply {
    putMap("startResponse", toMap(daysyData.preferences))
    putMap("deviceInformation", toMap(daysyData.settings))
    putMap("statistics", toMap(daysyData.deviceSettings))
    putMap("cyclesSummary", toMap(daysyData.userData))
    putArray("cycles", cyclesToArray(daysyData.events))
    putArray("measurements", measurementsToArray(daysyData.records))
    putMap("readRTC", toMap(daysyData.state))
  }
}

/**
 * Keys and fields do not line up by name, e.g. "firstRecordIndex" is read from dayOfCycle. Any
 * null field throws rather than being sent as null.
 */
fun toMap(startResponse: IntTuple): WritableMap {
  return WritableNativeMap().apply {
    putInt("firstRecordIndex", startResponse.dayOfCycle!!)
    putInt("lastRecordIndex", startResponse.maxCount!!)
    putInt("firstCycleIndex", startResponse.minCount!!)
    putInt("lastCycleIndex", startResponse.startIndex!!)
    putInt("firstValidRecordIndex", startResponse.endIndex!!)
  }
}

fun toMap(deviceInformation: TaggedValue): WritableMap {
  return WritableNativeMap().apply {
    putInt("crc", deviceInformation.code!!)
    putString("serialNumber", deviceInformation.name!!)
    putString("softwareVersion", deviceInformation.description!!)
  }
}

fun toMap(statistics: SettingsRecord): WritableMap {
  return WritableNativeMap().apply {
    putInt("numberOfClicks", statistics.startIndex!!)
    putInt("statusViews", statistics.endIndex!!)
    // A missing entry is sent as a default TempMeasurement, so "measLast" is always a map and
    // never null.
    putMap("measLast", if (statistics.entry != null) toMap(statistics.entry!!) else toMap(TempMeasurement()))
    putInt("measSuccesses", statistics.cycleCount!!)
    putInt("measTimeouts", statistics.lengthAvg!!)
    putInt("measCanceled", statistics.lengthStdDev!!)
    putInt("measTimeMin", statistics.lengthMin!!)
    putInt("measTimeMax", statistics.lengthMax!!)
    putInt("measTimeLast", statistics.ovDayAvg!!)
    putInt("measTimeAvg", statistics.ovDayStdDev!!)
    putInt("measLastSse", statistics.ovDayMin!!)
    putInt("measLastCoefA", statistics.ovDayMinTol!!)
    putInt("measLastCoefB", statistics.ovDayTolOkNum!!)
    putInt("measLastWinStart", statistics.ovDayEst!!)
    putInt("batteryVoltage", statistics.postOvLengthAvg!!)
  }
}

/**
 * The flag keys cross names: "coitus" comes from isLowFlag and "menstruation" from isHighFlag.
 */
fun toMap(measurement: TempMeasurement): WritableMap {
  return WritableNativeMap().apply {
    putInt("id", measurement.index.toInt())
    putBoolean("coitus", measurement.isLowFlag)
    putBoolean("menstruation", measurement.isHighFlag)
    putInt("rawStatus", measurement.status.toInt())
    putInt("rawTemp", measurement.value.toInt())
    putInt("temperature", measurement.tempCode.toInt())
    // resultType goes over as its toString() text, so renaming its values changes what JS
    // receives.
    putString("tempResult", measurement.resultType.toString())
  }
}

/**
 * Order is kept; an empty list gives an empty array.
 */
fun measurementsToArray(measurements: ArrayList<TempMeasurement>): WritableArray {
  return WritableNativeArray().apply {
    measurements.forEach {
      pushMap(toMap(it))
    }
  }
}

/**
 * Every field is unwrapped with !!, so one null field in any cycle fails the whole conversion, not
 * just that entry.
 */
fun toMap(cycle: CycleRecord): WritableMap {
  return WritableNativeMap().apply {
    putInt("id", cycle.cycleNumber!!)
    putInt("startDay", cycle.startDay!!)
    putInt("length", cycle.length!!)
    putInt("lengthTolStart", cycle.lengthTolStart!!)
    putInt("lengthTolEnd", cycle.lengthTolEnd!!)
    putInt("ovDay", cycle.ovDay!!)
    putInt("ovDayTolBefore", cycle.ovDayTolBefore!!)
    putInt("ovDaySig", cycle.ovDaySig!!)
    putInt("ovDayEst", cycle.ovDayEst!!)
    putInt("postOvLength", cycle.postOvLength!!)
    putInt("postOvMeasNum", cycle.postOvMeasNum!!)
    putInt("preOvMeasNum", cycle.preOvMeasNum!!)
    putInt("mAskDay", cycle.askDay!!)
    putDouble("postOvTempAvg", cycle.postOvTempAvg!!.toDouble())
    putDouble("postOvTempStdDev", cycle.postOvTempStdDev!!.toDouble())
    putDouble("preOvTempAvg", cycle.preOvTempAvg!!.toDouble())
    putDouble("preOvTempStdDev", cycle.preOvTempStdDev!!.toDouble())
    putInt("diagStatus", cycle.diagStatus!!)
  }
}

fun cyclesToArray(cycles: ArrayList<CycleRecord>): WritableArray {
  return WritableNativeArray().apply {
    cycles.forEach {
      pushMap(toMap(it))
    }
  }
}

/**
 * Keys are offset from the field names, e.g. "lengthAvg" reads cycleNumber and "preOvTempMax1"
 * reads tempRiseAvg; keep this mapping when the record changes.
 */
fun toMap(cyclesSummary: DetailedCycleRecord): WritableMap {
  return WritableNativeMap().apply {
    putInt("lengthAvg", cyclesSummary.cycleNumber!!)
    putInt("lengthStdDev", cyclesSummary.startDay!!)
    putInt("lengthMin", cyclesSummary.length!!)
    putInt("lengthMax", cyclesSummary.lengthTolStart!!)
    putInt("ovDayAvg", cyclesSummary.lengthTolEnd!!)
    putInt("ovDayStdDev", cyclesSummary.ovDay!!)
    putInt("ovDayMin", cyclesSummary.ovDayTolBefore!!)
    putInt("ovDayMinTol", cyclesSummary.ovDaySig!!)
    putInt("ovDayTolOkNum", cyclesSummary.ovDayEst!!)
    putInt("ovDayEst", cyclesSummary.postOvLength!!)
    putInt("postOvLengthAvg", cyclesSummary.postOvMeasNum!!)
    putInt("postOvLengthMax", cyclesSummary.preOvMeasNum!!)
    putInt("mAskDay", cyclesSummary.askDay!!)
    putDouble("postOvTempAvg", cyclesSummary.postOvTempAvg!!.toDouble())
    putDouble("postOvTempStdDev", cyclesSummary.postOvTempStdDev!!.toDouble())
    putDouble("preOvTempAvg", cyclesSummary.preOvTempAvg!!.toDouble())
    putDouble("preOvTempStdDev", cyclesSummary.preOvTempStdDev!!.toDouble())
    putDouble("preOvTempMax1", cyclesSummary.tempRiseAvg!!.toDouble())
    putDouble("preOvTempMax2", cyclesSummary.tempRiseStdDev!!.toDouble())
    putDouble("preOvTempMax3", cyclesSummary.tempBaselineAvg!!.toDouble())
    putDouble("preOvTempMax4", cyclesSummary.tempBaselineStdDev!!.toDouble())
    putDouble("preOvTempMax5", cyclesSummary.tempMaxAvg!!.toDouble())
    putDouble("preOvTempMax6", cyclesSummary.tempMaxStdDev!!.toDouble())
    putDouble("tempJumpAvg", cyclesSummary.tempMinAvg!!.toDouble())
    putDouble("tempJumpStdDev", cyclesSummary.tempMinStdDev!!.toDouble())
    putInt("shareMonoph", cyclesSummary.diagStatus!!)
    putInt("shareCli", cyclesSummary.bleedingStatus!!)
    putInt("numCoitusNearOv", cyclesSummary.intercourseFlag!!)
  }
}

fun toMap(readRTC: MeasurementPair): WritableMap {
  return WritableNativeMap().apply {
    putMap("rtcLastMeasurement", toMap(readRTC.storedTime))
    putMap("rtcLatest", toMap(readRTC.rtcTime))
  }
}

/**
 * Fields are copied as they are, with no range check or normalization.
 */
fun toMap(dt: DateTime): WritableMap {
  return WritableNativeMap().apply {
    putInt("day", dt.day)
    putInt("month", dt.month)
    putInt("year", dt.year)
    putInt("hour", dt.hour)
    putInt("minute", dt.minute)
    putInt("second", dt.second)
  }
}
