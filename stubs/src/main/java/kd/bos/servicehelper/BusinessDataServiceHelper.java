// Stand-in for the host platform: loading entity rows by filter or by id (no cache: every call reads H2).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityQuery;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return EntityQuery.query(entity, fields, filters, null, 0).toArray(new DynamicObject[0]);
    }

    /** Rows by id (the first row of each id; "id" is selected too when not named). */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : EntityQuery.query(entity, withId(fields), filters, null, 0)) {
            map.putIfAbsent(row.get("id"), row);
        }
        return map;
    }

    /** All columns of the row with that id, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return EntityQuery.loadById(entity, pk);
    }

    /** The named fields of the row with that id, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        DynamicObjectCollection rows = EntityQuery.query(entity, withId(fields), new QFilter("id", "=", pk).toArray(), null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String withId(String fields) {
        boolean hasId = EntityQuery.fields(fields).stream().anyMatch(f -> f.key.equalsIgnoreCase("id"));
        return hasId ? fields : "id," + fields;
    }
}
