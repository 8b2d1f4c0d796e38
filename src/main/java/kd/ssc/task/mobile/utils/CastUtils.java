/*
 * Unchecked cast to the caller's inferred type; mismatches fail later, at use.
 */
package kd.ssc.task.mobile.utils;

public interface CastUtils {

    @SuppressWarnings("unchecked")
    static <T> T cast(Object object ){
        return (T)object;
    }
}
