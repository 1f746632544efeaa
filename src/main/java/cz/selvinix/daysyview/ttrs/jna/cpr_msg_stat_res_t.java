/*
 * Wraps one opt_statistics_t as its only field and is the type handed to cpr_callback_stat_res_t.
 * JNA lays the nested structure inline, giving it the layout of opt_statistics_t.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class cpr_msg_stat_res_t extends Structure {
  public opt_statistics_t data;

  public cpr_msg_stat_res_t() {}

  public cpr_msg_stat_res_t(opt_statistics_t data) {
    this.data = data;
  }

  public cpr_msg_stat_res_t(Pointer p) {
    super(p);
  }

  @Override
  protected List<String> getFieldOrder() {
    return Arrays.asList("data");
  }

  public static class ByReference extends cpr_msg_stat_res_t implements Structure.ByReference {}

  public static class ByValue extends cpr_msg_stat_res_t implements Structure.ByValue {}
}
