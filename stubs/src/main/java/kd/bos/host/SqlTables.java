// Part of the host stand-in: the product's own SQL tables (schema file schema.sql) on the shared H2 database, which raw SQL changes.
package kd.bos.host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Tables live in the default schema (DataSets use ALGO); the runner prints those a run's SQL touched. */
public final class SqlTables {
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:into|update|from|join)\\s+(\\w+)");
    private static final Set<String> TOUCHED = new LinkedHashSet<>();

    private SqlTables() {
    }

    /** Drops the product's tables and creates them anew from the schema file. */
    public static synchronized void reset() {
        TOUCHED.clear();
        try (Statement st = H2DataSets.connection().createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String table : tables) {
                st.execute("DROP TABLE \"" + table + "\"");
            }
            try (InputStream in = SqlTables.class.getResourceAsStream("/schema.sql");
                 Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";")) {
                while (sc.hasNext()) {
                    String sql = sc.next().replaceAll("(?m)--.*$", "").trim();
                    if (!sql.isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the SQL schema", e);
        }
    }

    public static synchronized boolean has(String table) {
        try (ResultSet rs = H2DataSets.connection().getMetaData().getTables(null, "PUBLIC", table.toUpperCase(), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Seeds a row of a table, a map of column to value. */
    public static synchronized void insert(String table, Map<String, Object> row) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < row.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        List<Object[]> params = new ArrayList<>();
        params.add(row.values().toArray());
        run("INSERT INTO " + table + " (" + String.join(",", row.keySet()) + ") VALUES (" + marks + ")", params);
    }

    /** A statement run once per parameter array; the tables it names count as touched. */
    public static synchronized int[] execute(String sql, List<Object[]> params) {
        Matcher m = TABLE.matcher(sql);
        while (m.find()) {
            TOUCHED.add(m.group(1).toLowerCase());
        }
        return run(sql, params);
    }

    private static int[] run(String sql, List<Object[]> params) {
        Connection c = H2DataSets.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] p : params) {
                for (int i = 0; p != null && i < p.length; i++) {
                    ps.setObject(i + 1, p[i] instanceof java.util.Date && !(p[i] instanceof java.sql.Timestamp)
                        ? new java.sql.Timestamp(((java.util.Date) p[i]).getTime()) : p[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The rows of every table the run's SQL touched, by table (lower-case column names). */
    public static synchronized Map<String, Object> touched() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String table : TOUCHED) {
            List<Object> rows = new ArrayList<>();
            try (Statement st = H2DataSets.connection().createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnName(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            out.put(table, rows);
        }
        return out;
    }
}
