/*
 * Request for cprSendUpdateReq made of a short index plus two byte settings, refreshCount and
 * predict.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class cpr_msg_update_req_t extends Structure {

  public short index;
  public byte refreshCount;
  public byte predict;

  public cpr_msg_update_req_t() {}

  /**
   * Default alignment puts index at offset 0 and the two bytes at 2 and 3, for 4 bytes with no
   * gaps. JNA copies these values to native memory when the structure is passed in the call.
   */
  public cpr_msg_update_req_t(short index, byte refreshCount, byte predict) {
    this.index = index;
    this.refreshCount = refreshCount;
    this.predict = predict;
  }

  public cpr_msg_update_req_t(Pointer p) {
    super(p);
  }

  @Override
  protected List<String>getFieldOrder() {
    return Arrays.asList("index", "refreshCount", "predict");
  }

  public static class ByReference extends cpr_msg_update_req_t implements Structure.ByReference {}

  public static class ByValue extends cpr_msg_update_req_t implements Structure.ByValue {}
}
