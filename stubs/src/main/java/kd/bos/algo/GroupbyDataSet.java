// Stand-in for the host platform: the builder DataSet.groupBy returns; aggregates are added, then finish() gives the grouped set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupbyDataSet {
    private static final Pattern TRAILING_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_][\\w.]*)\\s*$");

    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /** Adds the number of rows of each group under {@code alias}. */
    public GroupbyDataSet count(String alias) {
        aggregates.add(new String[] {"count(*)", alias});
        return this;
    }

    /** Adds the sum of {@code field} under its own name (or the alias written after it). */
    public GroupbyDataSet sum(String field) {
        return sum(field, null);
    }

    /** Adds the sum of {@code field} (an expression; a trailing {@code as x} in it is dropped) under {@code alias}. */
    public GroupbyDataSet sum(String field, String alias) {
        String expr = field.trim();
        Matcher m = TRAILING_ALIAS.matcher(expr);
        if (m.matches()) {
            expr = m.group(1);
            if (alias == null) {
                alias = m.group(2);
            }
        }
        aggregates.add(new String[] {"sum(" + expr + ")", alias == null ? expr : alias});
        return this;
    }

    /** One row per group (the whole set is one group when no field was given; an empty set gives no row). */
    public DataSet finish() {
        List<Object> p = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String key : keys) {
            columns.add(SqlExpression.rewrite(key, null, null, p));
        }
        for (String[] agg : aggregates) {
            columns.add(SqlExpression.rewrite(agg[0], null, null, p) + " as " + SqlExpression.quote(agg[1]));
        }
        p.addAll(source.getParams());
        String text = "select " + String.join(", ", columns) + " from (" + source.getSql() + ") t";
        if (keys.length == 0) {
            text += " having count(*) > 0";
        } else {
            text += " group by " + DataSet.rewriteAll(keys, p);
        }
        return new DataSet(text, p);
    }
}
