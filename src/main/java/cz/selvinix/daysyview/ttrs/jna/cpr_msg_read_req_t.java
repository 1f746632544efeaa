/*
 * Request for cprSendReadReq. For example, new cpr_msg_read_req_t(Register.address(Register.DAY),
 * Register.dataCount(Register.DAY)) asks for 4 at 0x40002800 + 0x5c = 0x4000285C.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class cpr_msg_read_req_t extends Structure {

  public int address;
  public byte dataCount;

  public cpr_msg_read_req_t() {}

  public cpr_msg_read_req_t(int address, byte dataCount) {
    this.address = address;
    this.dataCount = dataCount;
  }

  public cpr_msg_read_req_t(Pointer p) {
    super(p);
  }

  @Override
  protected List<String> getFieldOrder() {
    return Arrays.asList("address", "dataCount");
  }

  public static class ByReference extends cpr_msg_read_req_t implements Structure.ByReference {}

  public static class ByValue extends cpr_msg_read_req_t implements Structure.ByValue {}
}
