/*
 * Response structure handed to cpr_callback_alter_res_t, holding a single short newValue. The
 * short constructor lets a response be built in Java. The Pointer constructor wraps native memory
 * and needs read() before use.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class cpr_msg_alter_res_t extends Structure {

  public short newValue;

  public cpr_msg_alter_res_t() {
  }

  public cpr_msg_alter_res_t(short newValue) {
    this.newValue = newValue;
  }

  public cpr_msg_alter_res_t(Pointer p) {
    super(p);
  }

  @Override
  protected List<String> getFieldOrder() {
    return Arrays.asList("newValue");
  }

  public static class ByReference extends cpr_msg_alter_res_t implements Structure.ByReference {
  }

  public static class ByValue extends cpr_msg_alter_res_t implements Structure.ByValue {
  }
}
