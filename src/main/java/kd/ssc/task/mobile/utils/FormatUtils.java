/*
 * Formats a number with one decimal digit, for example 3 as "3.0"; both methods match.
 */
package kd.ssc.task.mobile.utils;

import java.text.DecimalFormat;

public abstract class FormatUtils {

    public static String format(Object obj){
        return new DecimalFormat("0.0").format(obj);
    }

    public static String format1dot(Object obj){
        return new DecimalFormat("0.0").format(obj);
    }
}
