// Stand-in for the host platform: array helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** A new array holding the elements of the first, then of the second. */
    public static <T> T[] addAll(T[] first, T[] second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        T[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    public static <T> boolean isNotEmpty(T[] array) {
        return array != null && array.length > 0;
    }
}
