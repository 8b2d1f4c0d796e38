// Stand-in for the host platform: raw SQL against the H2 database, values bound in order.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;

public final class DB {
    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** {@code params} holds plain values or SqlParameters, bound to the {@code ?}s in order. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(sql, values(params));
    }

    /** Runs {@code sql} and hands its result set to {@code handler}. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Database.prepare(sql, values(params).toArray()); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    private static List<Object> values(Object[] params) {
        List<Object> values = new ArrayList<>();
        if (params != null) {
            Arrays.stream(params).forEach(p -> values.add(p instanceof SqlParameter ? ((SqlParameter) p).getValue() : p));
        }
        return values;
    }
}
