package kd.ssc.task.mobile.common.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fluent builder for chart option maps. Keys keep insertion order.
 */
public class M extends LinkedHashMap<String, Object> {

    /**
     * Fills a child map; the return value is ignored.
     */
    public interface Fn {
        Object apply(M map);
    }

    /**
     * Void form of Fn, so that block lambdas without a return also fit.
     */
    public interface VoidFn extends Fn {
        void accept(M map);

        @Override
        default Object apply(M map) {
            accept(map);
            return map;
        }
    }

    public static M map() {
        return new M();
    }

    public static M map(String key, Object value) {
        return new M().kv(key, value);
    }

    public static List<Object> arraylist(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    public M kv(String key, Object value) {
        put(key, value);
        return this;
    }

    /**
     * Passes a new child map to fn and stores the child under key.
     */
    public M kv(String key, Fn fn) {
        M child = new M();
        fn.apply(child);
        put(key, child);
        return this;
    }

    public M kv(String key, VoidFn fn) {
        return kv(key, (Fn) fn);
    }

    public M list(String key, Object... values) {
        put(key, arraylist(values));
        return this;
    }
}
