/*
 * Mirrors a native cycle record field by field for JNA. ALIGN_NONE packs the fields with no
 * padding, and getFieldOrder fixes their memory order, which must match the native layout.
 * ByReference and ByValue choose pointer or by-value passing wherever the type appears as a
 * parameter or field. Java bytes are signed, so counts above 127 read as negative unless masked
 * with 0xFF.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class core_cycle_t extends Structure {

  public short startDay;
  public byte length;
  public byte lengthTolStart;
  public byte lengthTolEnd;
  public byte ovDay;
  public byte ovDayTolBefore;
  public byte ovDaySig;
  public byte ovDayEst;
  public byte postOvLength;
  public byte postOvMeasNum;
  public byte preOvMeasNum;
  public byte mAskDay;
  public short postOvTempAvg;
  public byte postOvTempStdDev;
  public short preOvTempAvg;
  public byte preOvTempStdDev;
  public byte diagStatus;

  public core_cycle_t() {
    // Packed size is 2 + 11 + 2 + 1 + 2 + 1 + 1 = 20 bytes.
    super(ALIGN_NONE);
  }

  public core_cycle_t(Pointer p) {
    // Overlays existing native memory without reading it, so call read() before using the fields.
    super(p, ALIGN_NONE);
  }

  @Override
  protected List<String> getFieldOrder() {
    return Arrays.asList("startDay", "length", "lengthTolStart", "lengthTolEnd", "ovDay", "ovDayTolBefore", "ovDaySig",
        "ovDayEst", "postOvLength", "postOvMeasNum", "preOvMeasNum", "mAskDay", "postOvTempAvg", "postOvTempStdDev",
        "preOvTempAvg", "preOvTempStdDev", "diagStatus");
  }

  public static class ByReference extends core_cycle_t implements Structure.ByReference {}
  public static class ByValue extends core_cycle_t implements Structure.ByValue {}
}
