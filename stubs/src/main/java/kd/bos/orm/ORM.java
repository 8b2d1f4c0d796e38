// Stand-in for the host platform: entity queries as DataSets, and DataSet rows as DynamicObjects.
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, fields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityQuery.dataSet(entity, fields, filters, orderBy, 0);
    }

    /** The set's rows not yet read, as DynamicObjects keyed by column label. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        List<String> columns = dataSet.columns();
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType("plain", columns));
        for (Row row : dataSet) {
            result.add(new DynamicObject(row.toMap()));
        }
        return result;
    }
}
