// Stand-in for the host database: one H2 database in memory per JVM, built from schema.sql and the data files named by -Dssc.data.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Database {
    private static final String URL = "jdbc:h2:mem:ssc;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static Connection connection;

    private Database() {
    }

    /** The open connection; the schema and the data files of -Dssc.data are loaded on first use. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(URL, "sa", "");
                runScript(read(Database.class.getResourceAsStream("/schema.sql")));
                String data = System.getProperty("ssc.data", "");
                for (String file : data.split(",")) {
                    if (!file.isBlank()) {
                        runScript(Files.readString(Path.of(file.trim()), StandardCharsets.UTF_8));
                    }
                }
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("cannot start the database: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    /** Drops every table and view and loads the schema again (tests start from here). */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            runScript(read(Database.class.getResourceAsStream("/schema.sql")));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs statements separated by ';' at line ends. */
    public static void runScript(String script) {
        try (Statement st = connection().createStatement()) {
            for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                if (!sql.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                    st.execute(sql);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs a query with bound values; each row maps column labels to values, in select order. */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** Runs an insert, update or delete with bound values. */
    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i] instanceof java.util.Date && !(params[i] instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) params[i]).getTime()) : params[i]);
        }
        return ps;
    }

    private static String read(InputStream in) throws SQLException {
        if (in == null) {
            return "";
        }
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }
}
