// Stand-in for the host platform: one row of a DataSet; columns by 0-based index or by label (any case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {
    private final List<String> labels;
    private final Object[] values;

    public Row(List<String> labels, Object[] values) {
        this.labels = labels;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    private Object get(String name) {
        return values[indexOf(name)];
    }

    public String getString(int index) {
        return text(values[index]);
    }

    public String getString(String name) {
        return text(get(name));
    }

    public Long getLong(int index) {
        return toLong(values[index]);
    }

    public Long getLong(String name) {
        return toLong(get(name));
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    /** A null value (an empty sum, say) reads as zero, as DynamicObject.getBigDecimal does. */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    /** The row as label -> value, in column order. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            map.put(labels.get(i), values[i]);
        }
        return map;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }

    private int indexOf(String name) {
        int i = labels.indexOf(name);
        if (i < 0) {
            for (int k = 0; k < labels.size() && i < 0; k++) {
                if (labels.get(k).equalsIgnoreCase(name)) {
                    i = k;
                }
            }
        }
        if (i < 0) {
            throw new IllegalArgumentException("no column " + name + " in " + labels);
        }
        return i;
    }

    private static String text(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }
}
