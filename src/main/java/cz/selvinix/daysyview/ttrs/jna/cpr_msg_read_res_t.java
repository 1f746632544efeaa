package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * The bytes of one register read; Register.dataCount is four for every register.
 */
public class cpr_msg_read_res_t extends Structure {

  /**
   * The length must match the native struct; a register wider than four bytes would not fit.
   */
  public byte[] data = new byte[4];

  public cpr_msg_read_res_t() {}

  public cpr_msg_read_res_t(Pointer p) {
    super(p);
  }

  @Override
  protected List<String> getFieldOrder() {
    return Arrays.asList("data");
  }
}
