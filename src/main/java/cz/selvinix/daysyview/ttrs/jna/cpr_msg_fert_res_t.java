/*
 * Response handed to cpr_callback_fert_res_t: a count byte followed inline by a block of 24
 * shorts.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class cpr_msg_fert_res_t extends Structure {
  public byte recordsCount;
  public short[] records = new short[24];

  public cpr_msg_fert_res_t() {}

  public cpr_msg_fert_res_t(byte recordsCount, short[] records) {
    this.recordsCount = recordsCount;
    // The array is stored as given. JNA sizes the inline block from its length, so it must hold
    // exactly 24 shorts to keep the layout.
    this.records = records;
  }

  public cpr_msg_fert_res_t(Pointer p) {
    super(p);
  }

  @Override
  protected List<String> getFieldOrder() {
    return Arrays.asList("recordsCount", "records");
  }

  public static class ByReference extends cpr_msg_fert_res_t implements Structure.ByReference {}

  public static class ByValue extends cpr_msg_fert_res_t implements Structure.ByValue {}
}
