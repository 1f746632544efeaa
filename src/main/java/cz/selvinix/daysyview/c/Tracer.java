/*
 * Offers one static trace setting that takes an on/off flag and a file path.
 */
package cz.selvinix.daysyview.c;

public class Tracer {
    public static void setTrace(boolean traceOnOff, String traceFilePath) {

    }
}
