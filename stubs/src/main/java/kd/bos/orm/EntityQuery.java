// Stand-in for the host platform: the SQL behind entity queries (QueryServiceHelper, ORM, BusinessDataServiceHelper).
package kd.bos.orm;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.SqlExpression;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.db.Database;
import kd.bos.orm.query.QFilter;

/**
 * {@code select [distinct] <fields> from <entity> where <filters> order by <orderBy> limit <top>}. An entity
 * is a table or view with one column per field path; one that has entry rows (columns {@code entryentity*.x}
 * or {@code dateentry.x}) holds one row per entry row, so a query that selects no entry field is distinct.
 */
public final class EntityQuery {
    private static final Pattern FIELD = Pattern.compile("(?i)^(\\S+?)(?:\\s+(?:as\\s+)?(\\S+))?$");
    private static final Pattern ENTRY = Pattern.compile("(?i)^(entryentity\\d*|dateentry)\\..*");

    /** A selected field: the column path and the key its value is read under (the alias, else the path). */
    public static final class Field {
        public final String path;
        public final String key;

        Field(String path, String key) {
            this.path = path;
            this.key = key;
        }
    }

    private EntityQuery() {
    }

    /** Parses {@code "a, b.c as x, d.e y"}. */
    public static List<Field> fields(String text) {
        List<Field> list = new ArrayList<>();
        for (String f : text.split(",")) {
            if (f.isBlank()) {
                continue;
            }
            Matcher m = FIELD.matcher(f.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("bad field: " + f);
            }
            list.add(new Field(m.group(1), m.group(2) == null ? m.group(1) : m.group(2)));
        }
        return list;
    }

    public static DataSet dataSet(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        String sql = sql(entity, fields(fields), filters, orderBy, top, params);
        return new DataSet(sql, params);
    }

    /** The rows as DynamicObjects keyed by field key, in select order. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<Field> list = fields(fields);
        List<Object> params = new ArrayList<>();
        String sql = sql(entity, list, filters, orderBy, top, params);
        List<String> keys = new ArrayList<>();
        list.forEach(f -> keys.add(f.key));
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity, keys));
        try (DataSet ds = new DataSet(sql, params)) {
            for (Row row : ds) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < keys.size(); i++) {
                    values.put(keys.get(i), row.get(i));
                }
                result.add(new DynamicObject(values));
            }
        }
        return result;
    }

    /** The first row with that id, all columns, keyed by column label; null if none. */
    public static DynamicObject loadById(String entity, Object id) {
        try (DataSet ds = new DataSet("select * from " + entity + " where " + SqlExpression.quote("id") + " = ?",
                java.util.Collections.singletonList(id))) {
            return ds.hasNext() ? new DynamicObject(ds.next().toMap()) : null;
        }
    }

    private static String sql(String entity, List<Field> fields, QFilter[] filters, String orderBy, int top,
            List<Object> params) {
        List<String> columns = new ArrayList<>();
        boolean entryField = false;
        for (Field f : fields) {
            entryField |= ENTRY.matcher(f.path).matches();
            columns.add(SqlExpression.quote(f.path)
                    + (f.key.equals(f.path) ? "" : " as " + SqlExpression.quote(f.key)));
        }
        boolean distinct = !entryField && hasEntryRows(entity);
        StringBuilder sql = new StringBuilder("select ").append(distinct ? "distinct " : "")
                .append(String.join(", ", columns)).append(" from ").append(entity);
        List<String> where = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    where.add(filter.toSql(entity, params));
                }
            }
        }
        if (!where.isEmpty()) {
            sql.append(" where ").append(String.join(" and ", where));
        }
        if (orderBy != null && !orderBy.isBlank()) {
            sql.append(" order by ").append(SqlExpression.rewrite(orderBy, null, null, params));
        }
        if (top > 0) {
            sql.append(" limit ").append(top);
        }
        return sql.toString();
    }

    private static boolean hasEntryRows(String entity) {
        try (PreparedStatement ps = Database.prepare("select * from " + entity)) {
            ResultSetMetaData md = ps.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                if (ENTRY.matcher(md.getColumnLabel(i)).matches()) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " (entity " + entity + ")", e);
        }
    }
}
