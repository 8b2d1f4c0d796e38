// Stand-in for the host platform: the builder DataSet.join/leftJoin returns: on(left, right), select(fields), finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JoinDataSet {
    private static final Pattern FIELD = Pattern.compile("(?i)^\\s*(\\S+?)(?:\\s+(?:as\\s+)?(\\S+))?\\s*$");

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private String leftField;
    private String rightField;
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type == null ? JoinType.INNER : type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    /** Output columns, each {@code name} or {@code name as alias}, taken from the side that has it, left first. */
    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public DataSet finish() {
        List<String> leftColumns = left.columns();
        List<String> rightColumns = right.columns();
        List<String> out = new ArrayList<>();
        if (fields == null) {
            leftColumns.forEach(c -> out.add("l." + SqlExpression.quote(c)));
            rightColumns.stream().filter(c -> !containsIgnoreCase(leftColumns, c))
                    .forEach(c -> out.add("r." + SqlExpression.quote(c)));
        } else {
            for (String f : fields) {
                Matcher m = FIELD.matcher(f);
                if (!m.matches()) {
                    throw new IllegalArgumentException("bad join field: " + f);
                }
                String name = m.group(1);
                String side = containsIgnoreCase(leftColumns, name) ? "l."
                        : containsIgnoreCase(rightColumns, name) ? "r." : null;
                if (side == null) {
                    throw new IllegalArgumentException("no column " + name + " on either side of the join: "
                            + leftColumns + " / " + rightColumns);
                }
                out.add(side + SqlExpression.quote(name) + " as " + SqlExpression.quote(m.group(2) == null ? name : m.group(2)));
            }
        }
        List<Object> p = new ArrayList<>(left.getParams());
        p.addAll(right.getParams());
        String text = "select " + String.join(", ", out) + " from (" + left.getSql() + ") l " + type.sql + " ("
                + right.getSql() + ") r on l." + SqlExpression.quote(leftField) + " = r." + SqlExpression.quote(rightField);
        return new DataSet(text, p);
    }

    private static boolean containsIgnoreCase(List<String> names, String name) {
        return names.stream().anyMatch(n -> n.equalsIgnoreCase(name));
    }
}
