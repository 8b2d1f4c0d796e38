// Stand-in for the host platform: a lazily run SQL query over the H2 database; every operation wraps it in a new query.
package kd.bos.algo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.db.Database;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final String sql;
    private final List<Object> params;
    private List<Row> rows;
    private int cursor;
    private boolean closed;

    /** A set over {@code sql} with its bound values; the query runs on the first read. */
    public DataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = Collections.unmodifiableList(new ArrayList<>(params));
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getParams() {
        return params;
    }

    /** Column labels of the result, in order, without running the query. */
    public List<String> columns() {
        try (PreparedStatement ps = Database.prepare(sql, params.toArray())) {
            ResultSetMetaData md = ps.getMetaData();
            List<String> labels = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                labels.add(md.getColumnLabel(i));
            }
            return labels;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    public DataSet filter(String expr, Map<String, Object> namedParams) {
        List<Object> p = new ArrayList<>(params);
        String where = SqlExpression.rewrite(expr, namedParams, null, p);
        return new DataSet("select * from (" + sql + ") t where " + where, p);
    }

    public DataSet select(String... fields) {
        List<Object> p = new ArrayList<>();
        String list = rewriteAll(fields, p);
        p.addAll(params);
        return new DataSet("select " + list + " from (" + sql + ") t", p);
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    /** All rows of this set followed by all rows of the other (union all). */
    public DataSet union(DataSet other) {
        List<Object> p = new ArrayList<>(params);
        p.addAll(other.params);
        return new DataSet("select * from (" + sql + ") t union all select * from (" + other.sql + ") t", p);
    }

    public DataSet orderBy(String[] fields) {
        List<Object> p = new ArrayList<>(params);
        String list = rewriteAll(fields, p);
        return new DataSet("select * from (" + sql + ") t order by " + list, p);
    }

    public DataSet distinct() {
        return new DataSet("select distinct * from (" + sql + ") t", params);
    }

    /** Runs a select written without a from clause (e.g. {@code select count(1) as c where x = 1}) over this set. */
    public DataSet executeSql(String select) {
        List<Object> p = new ArrayList<>();
        String text = SqlExpression.rewriteSelect(select, "(" + sql + ") t", params, p);
        return new DataSet(text, p);
    }

    /** The number of non-null values of {@code field}, or of its distinct values. */
    public int count(String field, boolean distinct) {
        List<Object> p = new ArrayList<>();
        String f = SqlExpression.rewrite(field, null, null, p);
        p.addAll(params);
        String text = "select count(" + (distinct ? "distinct " : "") + f + ") from (" + sql + ") t";
        try (PreparedStatement ps = Database.prepare(text, p.toArray()); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + text, e);
        }
    }

    /** An equal set with its own cursor. */
    public DataSet copy() {
        return new DataSet(sql, params);
    }

    @Override
    public void close() {
        closed = true;
        rows = null;
    }

    /** The rows not yet read; they share this set's cursor. */
    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows().size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }

    private List<Row> rows() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed: " + sql);
        }
        if (rows == null) {
            try (PreparedStatement ps = Database.prepare(sql, params.toArray()); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<String> labels = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    labels.add(md.getColumnLabel(i));
                }
                List<Row> list = new ArrayList<>();
                while (rs.next()) {
                    Object[] values = new Object[labels.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    list.add(new Row(labels, values));
                }
                rows = list;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
            }
        }
        return rows;
    }

    static String rewriteAll(String[] fields, List<Object> out) {
        List<String> parts = new ArrayList<>();
        for (String f : fields) {
            parts.add(SqlExpression.rewrite(f, null, null, out));
        }
        return String.join(", ", parts);
    }
}
