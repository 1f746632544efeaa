/*
 * Mirrors a native cycle-summary record for JNA, packed with ALIGN_NONE in the order set by
 * getFieldOrder, which must match the native layout. The Pointer constructor overlays existing
 * memory and needs read() before its fields hold native values.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class core_cyclesum_t extends Structure {

  public byte lengthAvg;
  public byte lengthStdDev;
  public byte lengthMin;
  public byte lengthMax;
  public byte ovDayAvg;
  public byte ovDayStdDev;
  public byte ovDayMin;
  public byte ovDayMinTol;
  public byte ovDayTolOKNum;
  public short ovDayEst;
  public byte postOvLengthAvg;
  public byte postOvLengthMax;
  public byte mAskDay;
  public short postOvTempAvg;
  public byte postOvTempStdDev;
  public short preOvTempAvg;
  public byte preOvTempStdDev;
  /**
   * JNA maps the array inline as 6 shorts, or 12 bytes. Replacing it with an array of another
   * length shifts every later field.
   */
  public short[] preOvTempMax = new short[6];
  public byte tempJumpAvg;
  public byte tempJumpStdDev;
  public byte shareMonoph;
  public byte shareCli;
  public byte numCoitusNearOv;

  public core_cyclesum_t() {
    // Packed size is 9 + 2 + 3 + 2 + 1 + 2 + 1 + 12 + 5 = 37 bytes.
    super(ALIGN_NONE);
  }

  public core_cyclesum_t(Pointer p) {
    super(p, ALIGN_NONE);
  }

  @Override
  protected List<String> getFieldOrder() {
    return Arrays.asList("lengthAvg", "lengthStdDev", "lengthMin", "lengthMax", "ovDayAvg", "ovDayStdDev", "ovDayMin",
        "ovDayMinTol", "ovDayTolOKNum", "ovDayEst", "postOvLengthAvg", "postOvLengthMax", "mAskDay", "postOvTempAvg",
        "postOvTempStdDev", "preOvTempAvg", "preOvTempStdDev", "preOvTempMax", "tempJumpAvg", "tempJumpStdDev",
        "shareMonoph", "shareCli", "numCoitusNearOv");
  }

  public static class ByReference extends core_cyclesum_t implements Structure.ByReference {}
  public static class ByValue extends core_cyclesum_t implements Structure.ByValue {}
}
