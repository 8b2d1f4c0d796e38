// Stand-in for the host platform: emptiness test for collections and maps.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** True for null, an empty Collection or an empty Map. */
    public static boolean isEmpty(Object value) {
        return value == null
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }
}
