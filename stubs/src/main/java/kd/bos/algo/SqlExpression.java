// Stand-in for the host platform: turns the code's own expression text (filters, selects, sums, orders) into H2 SQL.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites expression text: identifiers (dotted allowed) are quoted, SQL keywords, function names and
 * numbers stay as they are, named parameters become {@code ?} with their value bound, {@code ?} takes the
 * next positional value, and a double-quoted literal becomes a single-quoted string. A string or
 * TRUE/FALSE literal next to a comparison is bound as a value too, so H2 converts it to the column's
 * type (a boolean column compared with '1', a character column compared with true).
 */
public final class SqlExpression {
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "is", "null", "in", "like",
            "between", "true", "false", "as", "case", "when", "then", "else", "end", "select", "where", "from",
            "group", "by", "order", "asc", "desc", "distinct", "having", "limit", "on", "all", "exists", "nulls",
            "first", "last");
    private static final Set<String> CLAUSES = Set.of("where", "group", "order", "having", "limit");

    private enum Kind { SPACE, IDENT, KEYWORD, FUNC, NUMBER, STRING, BOOL, PARAM, COMPARE, OTHER }

    private static final class Token {
        Kind kind;
        String text;
        Object value;

        Token(Kind kind, String text, Object value) {
            this.kind = kind;
            this.text = text;
            this.value = value;
        }
    }

    private SqlExpression() {
    }

    /** Rewrites {@code expr}; values of named and positional parameters are appended to {@code out} in order. */
    public static String rewrite(String expr, Map<String, ?> named, Object[] positional, List<Object> out) {
        return render(tokens(expr, named, positional), -1, null, null, out);
    }

    /**
     * Rewrites a select with no from (DataSet.executeSql) and puts {@code from} (with its values) before
     * its first top-level where, group by, order by, having or limit, or at the end.
     */
    public static String rewriteSelect(String sql, String from, List<Object> fromParams, List<Object> out) {
        List<Token> tokens = tokens(sql, null, null);
        int at = tokens.size();
        int depth = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (t.kind == Kind.OTHER && t.text.equals("(")) {
                depth++;
            } else if (t.kind == Kind.OTHER && t.text.equals(")")) {
                depth--;
            } else if (depth == 0 && t.kind == Kind.KEYWORD && CLAUSES.contains(t.text.toLowerCase())) {
                at = i;
                break;
            }
        }
        return render(tokens, at, " from " + from + " ", fromParams, out);
    }

    /** A quoted identifier. */
    public static String quote(String name) {
        return "\"" + name.trim().replace("\"", "\"\"") + "\"";
    }

    /** Replaces each {@code ?} outside quotes with the literal form of the next value. */
    public static String inline(String sql, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        char quote = 0;
        for (char c : sql.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
                sb.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                sb.append(c);
            } else if (c == '?') {
                sb.append(literal(params.get(next++)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A value written as an SQL literal: strings quoted, dates as TIMESTAMP literals, booleans TRUE/FALSE. */
    public static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "TRUE" : "FALSE";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) v) + "'";
        }
        if (v instanceof LocalDate) {
            return "TIMESTAMP '" + v + " 00:00:00'";
        }
        if (v instanceof LocalDateTime) {
            return "TIMESTAMP '" + ((LocalDateTime) v).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    private static String render(List<Token> tokens, int insertAt, String insert, List<Object> insertParams,
            List<Object> out) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= tokens.size(); i++) {
            if (i == insertAt) {
                sb.append(insert);
                out.addAll(insertParams);
            }
            if (i == tokens.size()) {
                break;
            }
            Token t = tokens.get(i);
            if (t.kind == Kind.PARAM) {
                sb.append('?');
                out.add(t.value);
            } else {
                sb.append(t.text);
            }
        }
        return sb.toString().trim();
    }

    private static List<Token> tokens(String s, Map<String, ?> named, Object[] positional) {
        List<Token> list = new ArrayList<>();
        int nextPositional = 0;
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(s.charAt(j))) {
                    j++;
                }
                list.add(new Token(Kind.SPACE, " ", null));
            } else if (c == '\'' || c == '"') {
                StringBuilder v = new StringBuilder();
                while (true) {
                    if (j >= n) {
                        throw new IllegalArgumentException("unclosed quote in: " + s);
                    }
                    if (s.charAt(j) == c) {
                        if (j + 1 < n && s.charAt(j + 1) == c) {
                            v.append(c);
                            j += 2;
                            continue;
                        }
                        j++;
                        break;
                    }
                    v.append(s.charAt(j++));
                }
                list.add(new Token(Kind.STRING, "'" + v.toString().replace("'", "''") + "'", v.toString()));
            } else if (Character.isDigit(c)) {
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                list.add(new Token(Kind.NUMBER, s.substring(i, j), null));
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                        || s.charAt(j) == '.' && j + 1 < n && (Character.isLetter(s.charAt(j + 1)) || s.charAt(j + 1) == '_'))) {
                    j++;
                }
                String word = s.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(s.charAt(k))) {
                    k++;
                }
                String key = paramKey(named, word);
                if (key != null) {
                    list.add(new Token(Kind.PARAM, "?", named.get(key)));
                } else if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false")) {
                    list.add(new Token(Kind.BOOL, word.toUpperCase(), Boolean.valueOf(word.toLowerCase())));
                } else if (KEYWORDS.contains(word.toLowerCase())) {
                    list.add(new Token(Kind.KEYWORD, word, null));
                } else if (k < n && s.charAt(k) == '(') {
                    list.add(new Token(Kind.FUNC, word, null));
                } else {
                    list.add(new Token(Kind.IDENT, quote(word), null));
                }
            } else if (c == '?') {
                if (positional == null || nextPositional >= positional.length) {
                    throw new IllegalArgumentException("more ? than values in: " + s);
                }
                list.add(new Token(Kind.PARAM, "?", positional[nextPositional++]));
            } else if (c == '<' || c == '>' || c == '=' || c == '!') {
                while (j < n && (s.charAt(j) == '=' || s.charAt(j) == '>') && j - i < 2) {
                    j++;
                }
                list.add(new Token(Kind.COMPARE, s.substring(i, j), null));
            } else {
                list.add(new Token(Kind.OTHER, String.valueOf(c), null));
            }
            i = j;
        }
        if (positional != null && nextPositional != positional.length) {
            throw new IllegalArgumentException("fewer ? than values in: " + s);
        }
        bindComparedLiterals(list);
        return list;
    }

    private static String paramKey(Map<String, ?> named, String word) {
        if (named == null) {
            return null;
        }
        if (named.containsKey(word)) {
            return word;
        }
        for (String key : named.keySet()) {
            if (key.equalsIgnoreCase(word)) {
                return key;
            }
        }
        return null;
    }

    private static void bindComparedLiterals(List<Token> list) {
        for (int i = 0; i < list.size(); i++) {
            Token t = list.get(i);
            if ((t.kind == Kind.STRING || t.kind == Kind.BOOL)
                    && (neighbour(list, i, -1) == Kind.COMPARE || neighbour(list, i, 1) == Kind.COMPARE)) {
                t.kind = Kind.PARAM;
            }
        }
    }

    private static Kind neighbour(List<Token> list, int i, int step) {
        for (int k = i + step; k >= 0 && k < list.size(); k += step) {
            if (list.get(k).kind != Kind.SPACE) {
                return list.get(k).kind;
            }
        }
        return null;
    }
}
