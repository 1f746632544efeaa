/*
 * Request structure passed to cprSendAlterReq, made of index and newValue plus four byte switches:
 * alterTemp, alterStatus, alterMFlag and alterCFlag. It uses default alignment. Because the two
 * shorts come first and the four bytes after, the fields sit at offsets 0, 2 and 4 to 7 with no
 * gaps.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class cpr_msg_alter_req_t extends Structure {
  public short index;
  public short newValue;
  public byte alterTemp;
  public byte alterStatus;
  public byte alterMFlag;
  public byte alterCFlag;

  public cpr_msg_alter_req_t() {}

  /**
   * The values reach native memory only when JNA writes the structure, which it does automatically
   * when the structure is passed to cprSendAlterReq.
   */
  public cpr_msg_alter_req_t(short index, short newValue, byte alterTemp, byte alterStatus, byte alterMFlag,
      byte alterCFlag) {
    this.index = index;
    this.newValue = newValue;
    this.alterTemp = alterTemp;
    this.alterStatus = alterStatus;
    this.alterMFlag = alterMFlag;
    this.alterCFlag = alterCFlag;
  }

  public cpr_msg_alter_req_t(Pointer p) {
    super(p);
  }

  @Override
  protected List<String> getFieldOrder() {
    return Arrays.asList("index", "newValue", "alterTemp", "alterStatus", "alterMFlag", "alterCFlag");
  }

  public static class ByReference extends cpr_msg_alter_req_t implements Structure.ByReference {}

  public static class ByValue extends cpr_msg_alter_req_t implements Structure.ByValue {}
}
