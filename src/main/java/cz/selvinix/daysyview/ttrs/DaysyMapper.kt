/*
 * Converts a SyncData result into nested React Native bridge maps and arrays that can be handed to
 * JS. daysyDataToMap is the entry point: it calls the overloaded toMap for each single record and
 * cyclesToArray or measurementsToArray for the lists, which reuse toMap per element, while the
 * SettingsRecord and MeasurementPair converters nest further toMap calls. Many converters read
 * fields with !!, so a single null field throws NullPointerException and nothing is returned;
 * measLast is the only field with a null fallback. The string keys are the names JS sees, and
 * several differ from the Kotlin property names.
 */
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
  // Builds one top-level map with seven keys; if any nested conversion throws, the exception
  // propagates out and the caller gets no partially filled map.
  return WritableNativeMap().apply {
    putMap("startResponse", toMap(daysyData.startResponse))
    putMap("deviceInformation", toMap(daysyData.deviceInformation))
    putMap("statistics", toMap(daysyData.statistics))
    putMap("cyclesSummary", toMap(daysyData.cyclesSummary))
    putArray("cycles", cyclesToArray(daysyData.cycles))
    putArray("measurements", measurementsToArray(daysyData.measurements))
    putMap("readRTC", toMap(daysyData.readRTC))
  }
}

/**
 * Any null field throws rather than being sent as null.
 */
fun toMap(startResponse: IntTuple): WritableMap {
  return WritableNativeMap().apply {
    putInt("firstRecordIndex", startResponse.firstRecordIndex!!)
    putInt("lastRecordIndex", startResponse.lastRecordIndex!!)
    putInt("firstCycleIndex", startResponse.firstCycleIndex!!)
    putInt("lastCycleIndex", startResponse.lastCycleIndex!!)
    putInt("firstValidRecordIndex", startResponse.firstValidRecordIndex!!)
  }
}

/**
 * The crc is sent as an int and the serial number and software version as strings; a missing value
 * in any of the three throws instead of being sent as null.
 */
fun toMap(deviceInformation: TaggedValue): WritableMap {
  return WritableNativeMap().apply {
    putInt("crc", deviceInformation.crc!!)
    putString("serialNumber", deviceInformation.serialNumber!!)
    putString("softwareVersion", deviceInformation.softwareVersion!!)
  }
}

fun toMap(statistics: SettingsRecord): WritableMap {
  return WritableNativeMap().apply {
    putInt("numberOfClicks", statistics.numberOfClicks!!)
    putInt("statusViews", statistics.statusViews!!)
    // A null measLast is replaced by the conversion of a default-constructed TempMeasurement, so
    // JS always receives a measLast object rather than null; its values are whatever that
    // constructor sets.
    putMap("measLast", if (statistics.measLast != null) toMap(statistics.measLast!!) else toMap(TempMeasurement()))
    putInt("measSuccesses", statistics.measSuccesses!!)
    putInt("measTimeouts", statistics.measTimeouts!!)
    putInt("measCanceled", statistics.measCanceled!!)
    putInt("measTimeMin", statistics.measTimeMin!!)
    putInt("measTimeMax", statistics.measTimeMax!!)
    putInt("measTimeLast", statistics.measTimeLast!!)
    putInt("measTimeAvg", statistics.measTimeAvg!!)
    putInt("measLastSse", statistics.measLastSse!!)
    putInt("measLastCoefA", statistics.measLastCoefA!!)
    putInt("measLastCoefB", statistics.measLastCoefB!!)
    putInt("measLastWinStart", statistics.measLastWinStart!!)
    putInt("batteryVoltage", statistics.batteryVoltage!!)
  }
}

/**
 * Property names are remapped for JS: index becomes id, status becomes rawStatus, value becomes
 * rawTemp and tempCode becomes temperature, each narrowed with toInt(), and resultType is sent as
 * its toString() text. No !! is used here, unlike the IntTuple, TaggedValue, SettingsRecord,
 * CycleRecord and DetailedCycleRecord converters.
 */
fun toMap(measurement: TempMeasurement): WritableMap {
  return WritableNativeMap().apply {
    putInt("id", measurement.index.toInt())
    putBoolean("coitus", measurement.isCoitus)
    putBoolean("menstruation", measurement.isMenstruation)
    putInt("rawStatus", measurement.status.toInt())
    putInt("rawTemp", measurement.value.toInt())
    putInt("temperature", measurement.tempCode.toInt())
    putString("tempResult", measurement.resultType.toString())
  }
}

/**
 * Pushes one map per measurement in list order, so element i of the JS array comes from
 * measurements[i]; an empty list yields an empty array.
 */
fun measurementsToArray(measurements: ArrayList<TempMeasurement>): WritableArray {
  return WritableNativeArray().apply {
    measurements.forEach {
      pushMap(toMap(it))
    }
  }
}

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

/**
 * Same ordering and empty-list behaviour as measurementsToArray, with one map per cycle.
 */
fun cyclesToArray(cycles: ArrayList<CycleRecord>): WritableArray {
  return WritableNativeArray().apply {
    cycles.forEach {
      pushMap(toMap(it))
    }
  }
}

/**
 * Summary across cycles; as in the per-cycle map, askDay goes out as mAskDay, and the temperature
 * statistics, including the six preOvTempMax values, are sent as doubles.
 */
fun toMap(cyclesSummary: DetailedCycleRecord): WritableMap {
  return WritableNativeMap().apply {
    putInt("lengthAvg", cyclesSummary.lengthAvg!!)
    putInt("lengthStdDev", cyclesSummary.lengthStdDev!!)
    putInt("lengthMin", cyclesSummary.lengthMin!!)
    putInt("lengthMax", cyclesSummary.lengthMax!!)
    putInt("ovDayAvg", cyclesSummary.ovDayAvg!!)
    putInt("ovDayStdDev", cyclesSummary.ovDayStdDev!!)
    putInt("ovDayMin", cyclesSummary.ovDayMin!!)
    putInt("ovDayMinTol", cyclesSummary.ovDayMinTol!!)
    putInt("ovDayTolOkNum", cyclesSummary.ovDayTolOkNum!!)
    putInt("ovDayEst", cyclesSummary.ovDayEst!!)
    putInt("postOvLengthAvg", cyclesSummary.postOvLengthAvg!!)
    putInt("postOvLengthMax", cyclesSummary.postOvLengthMax!!)
    putInt("mAskDay", cyclesSummary.askDay!!)
    putDouble("postOvTempAvg", cyclesSummary.postOvTempAvg!!.toDouble())
    putDouble("postOvTempStdDev", cyclesSummary.postOvTempStdDev!!.toDouble())
    putDouble("preOvTempAvg", cyclesSummary.preOvTempAvg!!.toDouble())
    putDouble("preOvTempStdDev", cyclesSummary.preOvTempStdDev!!.toDouble())
    putDouble("preOvTempMax1", cyclesSummary.preOvTempMax1!!.toDouble())
    putDouble("preOvTempMax2", cyclesSummary.preOvTempMax2!!.toDouble())
    putDouble("preOvTempMax3", cyclesSummary.preOvTempMax3!!.toDouble())
    putDouble("preOvTempMax4", cyclesSummary.preOvTempMax4!!.toDouble())
    putDouble("preOvTempMax5", cyclesSummary.preOvTempMax5!!.toDouble())
    putDouble("preOvTempMax6", cyclesSummary.preOvTempMax6!!.toDouble())
    putDouble("tempJumpAvg", cyclesSummary.tempJumpAvg!!.toDouble())
    putDouble("tempJumpStdDev", cyclesSummary.tempJumpStdDev!!.toDouble())
    putInt("shareMonoph", cyclesSummary.shareMonoph!!)
    putInt("shareCli", cyclesSummary.shareCli!!)
    putInt("numCoitusNearOv", cyclesSummary.numCoitusNearOv!!)
  }
}

/**
 * Nests two DateTime maps: storedTime under rtcLastMeasurement and rtcTime under rtcLatest.
 */
fun toMap(readRTC: MeasurementPair): WritableMap {
  return WritableNativeMap().apply {
    putMap("rtcLastMeasurement", toMap(readRTC.storedTime))
    putMap("rtcLatest", toMap(readRTC.rtcTime))
  }
}

/**
 * Copies the six components as given, with no range check or normalisation, so JS has to assemble
 * the date itself.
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
