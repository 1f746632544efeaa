/*
 * Response handed to cpr_callback_cycle_res_t: a count byte followed inline by two core_cycle_t
 * records. The constructors that call super with ALIGN_NONE lay it out with no padding.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class cpr_msg_cycle_res_t extends Structure {

  public byte cyclesCount;
  public core_cycle_t[] cycles = new core_cycle_t[2];

  public cpr_msg_cycle_res_t() {
    // Packed size is 1 + 2 × 20 = 41 bytes.
    super(ALIGN_NONE);
  }

  public cpr_msg_cycle_res_t(byte cyclesCount, core_cycle_t cycle) {
    this.cyclesCount = cyclesCount;
    // toArray(2) resizes the memory of cycle to hold two contiguous structures, and cycle itself
    // becomes element 0.
    this.cycles = (core_cycle_t[]) cycle.toArray(2);
  }

  public cpr_msg_cycle_res_t(Pointer p) {
    super(p, ALIGN_NONE);
  }

  @Override
  protected List<String> getFieldOrder() {
    return Arrays.asList("cyclesCount", "cycles");
  }

  public static class ByReference extends cpr_msg_cycle_res_t implements Structure.ByReference {}

  public static class ByValue extends cpr_msg_cycle_res_t implements Structure.ByValue {}
}
