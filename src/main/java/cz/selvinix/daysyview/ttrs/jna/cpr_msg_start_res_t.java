/*
 * Response handed to cpr_callback_start_res_t: a 16-byte serialNumber followed by the first and
 * last bounds of records and cycles, plus firstValidRecIndex. Record indices are shorts and cycle
 * indices are bytes, matching the startIndex widths of cpr_msg_fert_req_t and cpr_msg_cycle_req_t.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class cpr_msg_start_res_t extends Structure {

  public byte[] serialNumber = new byte[16];
  public short firstRecordIndex;
  public short lastRecordIndex;
  public byte firstCycleIndex;
  public byte lastCycleIndex;
  public short firstValidRecIndex;

  public cpr_msg_start_res_t() {
  }

  public cpr_msg_start_res_t(Pointer p) {
    super(p);
  }

  public cpr_msg_start_res_t(byte[] serialNumber, short firstRecordIndex, short lastRecordIndex, byte firstCycleIndex,
      byte lastCycleIndex, short firstValidRecIndex) {

    // Rejects any array that is not exactly 16 long. JNA sizes the inline field from the array it
    // holds, so any other length would shift every later field.
    if (serialNumber.length != this.serialNumber.length)
      throw new IllegalArgumentException("Wrong array size !");

    // Keeps the caller's array itself, so later changes to that array show up in this structure.
    this.serialNumber = serialNumber;
    this.firstRecordIndex = firstRecordIndex;
    this.lastRecordIndex = lastRecordIndex;
    this.firstCycleIndex = firstCycleIndex;
    this.lastCycleIndex = lastCycleIndex;
    this.firstValidRecIndex = firstValidRecIndex;
  }

  @Override
  protected List<String> getFieldOrder() {
    return Arrays.asList("serialNumber", "firstRecordIndex", "lastRecordIndex", "firstCycleIndex", "lastCycleIndex",
        "firstValidRecIndex");
  }

  public static class ByReference extends cpr_msg_start_res_t implements Structure.ByReference {
  }

  public static class ByValue extends cpr_msg_start_res_t implements Structure.ByValue {
  }
}
