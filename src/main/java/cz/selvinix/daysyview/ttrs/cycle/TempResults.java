/*
 * Decodes an int temperature value in which values from 1001 up carry a result code offset by
 * 1001, and lower values are plain readings. resultOf gives the status and shortCodeOf gives the
 * short form of the same value.
 */
package cz.selvinix.daysyview.ttrs.cycle;

import java.util.Arrays;

public class TempResults {

  public enum TempResult {

    TEMP_RESULT_OK(0),
    TEMP_RESULT_ERROR(1),
    TEMP_RESULT_TOO_HIGH(2),
    TEMP_RESULT_TOO_LOW(3),
    TEMP_RESULT_TIMEOUT(4),
    TEMP_RESULT_CANCEL(5),
    TEMP_RESULT_SSE_ERROR(6),
    TEMP_RESULT_EMPTY(9),
    TEMP_RESULT_PREDICT(10);

    public final int code;

    TempResult(int code) {
      this.code = code;
    }

    public static TempResult fromCode(int code) {
      // Returns null when no constant has the code, for example 7 or 8.
      return Arrays.stream(TempResult.values()).filter(tr -> tr.code == code).findAny().orElse(null);
    }
  }

  public static TempResult resultOf(int temp) {
    // For example, 1004 gives code 3, which is TEMP_RESULT_TOO_LOW. Anything below 1001 counts as
    // OK.
    return temp >= 1001 ? TempResult.fromCode(temp - 1001) : TempResult.TEMP_RESULT_OK;
  }

  public static short shortCodeOf(int temp) {
    // Coded values become 0 and other values are shifted up by 3200, so 365 gives 3565.
    return (short) (temp >= 1001 ? 0 : temp + 3200);
  }
}
