/*
 * Request for cprSendCycleReq carrying one byte, startIndex. Java bytes are signed, so an index
 * above 127 is passed as its wrapped value: (byte) 200 is -56, with the same bit pattern.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class cpr_msg_cycle_req_t extends Structure {

  public byte startIndex;

  public cpr_msg_cycle_req_t() {}

  public cpr_msg_cycle_req_t(byte startIndex) {
    this.startIndex = startIndex;
  }

  public cpr_msg_cycle_req_t(Pointer p) {
    super(p);
  }

  @Override
  protected List<String> getFieldOrder() {
    return Arrays.asList("startIndex");
  }

  public static class ByReference extends cpr_msg_cycle_req_t implements Structure.ByReference {}

  public static class ByValue extends cpr_msg_cycle_req_t implements Structure.ByValue {}
}
