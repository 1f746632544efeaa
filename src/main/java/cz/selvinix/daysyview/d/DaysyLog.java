/*
 * Wraps android.util.Log, building prefixed tags and joining varargs into one space-separated
 * message. The level check passes for levels 1 to 3 and the tag check always passes, so every
 * debug, info and warn call here reaches the system log. Tags from tag() stay within 23
 * characters; for example, "AudioTools" becomes "daysy_AudioTools".
 */
package cz.selvinix.daysyview.d;

import android.util.Log;

public class DaysyLog {
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final int PREFIX_LENGTH = "daysy_".length();

    static public String tag(String tag) {
        // Tags are capped at 23 characters, e.g. a 20-character tag becomes "daysy_" plus 17
        // characters, 23 in all.
        if (tag.length() > 23 - PREFIX_LENGTH)
            return "daysy_" + tag.substring(0, 23 - PREFIX_LENGTH);
        else
            return "daysy_" + tag;
    }


    static public void debug(String tag, Object... args) {
        if (isLoggable(1) && isEnabled(tag)) Log.d(tag, join(args));
    }

    static public void debugWithThrowable(String tag, Throwable tr, Object... args) {
        if (isLoggable(1) && isEnabled(tag)) Log.d(tag, join(args), tr);
    }

    static public void info(String tag, Object... args) {
        if (isLoggable(2) && isEnabled(tag)) Log.i(tag, join(args));
    }

    static public void warn(String tag, Object... args) {
        if (isLoggable(3) && isEnabled(tag)) Log.w(tag, join(args));
    }

    /**
     * Null elements print as "null", and no arguments give an empty string. The separator depends
     * on the builder's length, so an empty first element adds no space: "" then "a" gives "a".
     */
    private static String join(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (sb.length() > 0)
                sb.append(" ");
            if (arg == null)
                sb.append("null");
            else
                sb.append(arg.toString());
        }
        return sb.toString();
    }

    /**
     * Callers pass 1, 2 or 3, so this is true for every call in this class.
     */
    private static boolean isLoggable(int level) {
        return level >= 0;
    }

    private static boolean isEnabled(String tag) {
        return true;
    }

}
