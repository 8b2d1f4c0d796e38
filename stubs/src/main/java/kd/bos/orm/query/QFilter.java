// Stand-in for the host platform: a query condition on entity fields, and-ed; renders to SQL with bound values or with literals.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.SqlExpression;

public class QFilter {
    /** One and-ed part: a condition (field, op, value) or an expression with its own values. */
    private static final class Part {
        final String field;
        final String op;
        final Object value;
        final String expr;
        final List<Object> exprParams;

        Part(String field, String op, Object value, String expr, List<Object> exprParams) {
            this.field = field;
            this.op = op;
            this.value = value;
            this.expr = expr;
            this.exprParams = exprParams;
        }
    }

    private final List<Part> parts = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        and(field, op, value);
    }

    private QFilter() {
    }

    /** An expression over field names with {@code ?} for each value, e.g. {@code "completetime >= ? and completetime < ?"}. */
    public static QFilter of(String expr, Object... params) {
        List<Object> values = new ArrayList<>();
        String sql = SqlExpression.rewrite(expr, null, params == null ? new Object[] {null} : params, values);
        QFilter filter = new QFilter();
        filter.parts.add(new Part(null, null, null, sql, Collections.unmodifiableList(values)));
        return filter;
    }

    /** Adds the other filter's conditions to this one (a null filter adds nothing). */
    public QFilter and(QFilter other) {
        if (other != null && other != this) {
            parts.addAll(other.parts);
        }
        return this;
    }

    public QFilter and(String field, String op, Object value) {
        parts.add(new Part(field.trim(), op.trim().toLowerCase(), value, null, null));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** SQL with {@code ?} for each value; the values are appended to {@code params}. */
    public String toSql(List<Object> params) {
        return toSql(null, params);
    }

    /** As {@link #toSql(List)}, with a leading {@code entity.} dropped from field names. */
    public String toSql(String entity, List<Object> params) {
        List<String> sql = new ArrayList<>();
        for (Part part : parts) {
            if (part.expr != null) {
                sql.add("(" + part.expr + ")");
                params.addAll(part.exprParams);
            } else {
                sql.add(condition(part, entity, params));
            }
        }
        return String.join(" and ", sql);
    }

    /** Plain SQL with the values written as literals. */
    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        return SqlExpression.inline(toSql(params), params);
    }

    private static String condition(Part part, String entity, List<Object> params) {
        String field = part.field;
        if (entity != null && field.toLowerCase().startsWith(entity.toLowerCase() + ".")) {
            field = field.substring(entity.length() + 1);
        }
        String f = SqlExpression.quote(field);
        Object v = part.value;
        switch (part.op) {
            case "=":
            case "!=":
            case "<>":
                if (v == null) {
                    return f + (part.op.equals("=") ? " is null" : " is not null");
                }
                params.add(v);
                return f + " " + part.op + " ?";
            case "<":
            case "<=":
            case ">":
            case ">=":
            case "like":
                params.add(v);
                return f + " " + part.op + " ?";
            case "is null":
            case "is not null":
                return f + " " + part.op;
            case "in":
            case "not in":
                List<Object> values = values(v);
                if (values.isEmpty()) {
                    return part.op.equals("in") ? "1 = 0" : "1 = 1";
                }
                params.addAll(values);
                return f + " " + part.op + " (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
            default:
                throw new IllegalArgumentException("unknown QFilter operator: " + part.op);
        }
    }

    private static List<Object> values(Object v) {
        if (v == null) {
            return new ArrayList<>();
        }
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) v));
        }
        List<Object> list = new ArrayList<>();
        if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }
}
