package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * A frame of the communication layer, only passed between native functions by pointer; 64 bytes
 * hold the largest message with its framing.
 */
public class cl_frame_t extends Structure {

  /**
   * JNA lays this array out inline; changing its length changes the struct size native code
   * expects.
   */
  public byte[] data = new byte[64];

  public cl_frame_t() {}

  public cl_frame_t(Pointer p) {
    super(p);
  }

  @Override
  protected List<String> getFieldOrder() {
    // JNA needs every field named here in declaration order.
    return Arrays.asList("data");
  }
}
