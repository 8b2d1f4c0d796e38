// Stand-in for the host platform: a data row (entity row, query row or entry row) keyed by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(Map<String, Object> row) {
        this.type = new DynamicObjectType("row", row.keySet());
        values.putAll(row);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        // "x.id" on a base data value reads the id of the object held under "x"
        int dot = name.lastIndexOf('.');
        if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) get(name.substring(0, dot))).get(name.substring(dot + 1));
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).get("id")) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? new Date(((Date) v).getTime()) : null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
