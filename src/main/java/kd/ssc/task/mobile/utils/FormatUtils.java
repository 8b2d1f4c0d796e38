package kd.ssc.task.mobile.utils;

import java.text.DecimalFormat;

public abstract class FormatUtils {

    /**
     * Always one decimal place. A new DecimalFormat per call because it isn't thread-safe.
     */
    public static String format(Object obj){
        DecimalFormat df1 = new DecimalFormat("0.0");
        return df1.format(obj);
    }

    public static String format1dot(Object obj){
        DecimalFormat df1 = new DecimalFormat("0.0");
        return df1.format(obj);
    }
}
