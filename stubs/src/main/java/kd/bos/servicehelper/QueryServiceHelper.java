// Stand-in for the host platform: entity queries run on the H2 database.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityQuery;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    /** The rows of {@code entity} that pass every filter, keyed by field (or alias). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return EntityQuery.query(entity, fields, filters, null, 0);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, 0);
    }

    /** As queryDataSet, at most {@code top} rows. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
            int top) {
        return EntityQuery.dataSet(entity, fields, filters, orderBy, top);
    }
}
