/*
 * Maps each register key to a memory address built as an offset from BASE, and gives a fixed read
 * count, in the same int and byte types as the address and dataCount fields of cpr_msg_read_req_t.
 */
package cz.selvinix.daysyview.ttrs.cycle;

public enum Register {

  TR,
  DR,
  YEAR,
  MONTH,
  DAY,
  HOUR,
  MINUTE,
  EXCCONTEXT;

  public static final int BASE = 0x40002800;

  /**
   * EXCCONTEXT, and a null key, fall through to the final else and get BASE, the same address as
   * TR. For example, MINUTE gives 0x40002800 + 0x64 = 0x40002864.
   */
  public static int address(Register key) {
    if (key == TR)
      return BASE;
    else if (key == DR)
      return BASE + 0x04;
    else if (key == YEAR)
      return BASE + 0x54;
    else if ( key == MONTH)
      return BASE + 0x58;
    else if (key == DAY)
      return BASE + 0x5c;
    else if (key == HOUR)
      return BASE + 0x60;
    else if (key == MINUTE)
      return BASE + 0x64;
    else
      return BASE;
  }

  public static Register fromOrdinal(int ordinal) {
    Register[] all = Register.values();
    // An ordinal of 8 or more returns null instead of throwing, but a negative ordinal still
    // throws ArrayIndexOutOfBoundsException.
    if (Register.values().length <= ordinal)
      return null;
    else
      return all[ordinal];
  }

  /**
   * Returns 4 for every register, null included.
   */
  public static byte dataCount(Register reg) {
    return 4;
  }

}
