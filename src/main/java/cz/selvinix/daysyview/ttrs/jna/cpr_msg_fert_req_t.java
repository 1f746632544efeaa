/*
 * Request for cprSendFertReq holding a short startIndex. Unlike cpr_msg_cycle_req_t, the index is
 * 16 bits wide, so values up to 32767 fit without wrapping.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class cpr_msg_fert_req_t extends Structure {

  public short startIndex;

  public cpr_msg_fert_req_t() {}

  public cpr_msg_fert_req_t(short startIndex) {
    this.startIndex = startIndex;
  }

  public cpr_msg_fert_req_t(Pointer p) {
    super(p);
  }

  @Override
  protected List<String> getFieldOrder() {
    return Arrays.asList("startIndex");
  }

  public static class ByReference extends cpr_msg_fert_req_t implements Structure.ByReference {}

  public static class ByValue extends cpr_msg_fert_req_t implements Structure.ByValue {}
}
