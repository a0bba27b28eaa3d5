// Part of the host stand-in: the product's own SQL tables (schema file schema.sql) on the shared H2 database, which raw SQL
// changes; each is one data set with the entity it stores.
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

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


    /** Inserts a row of a table, a map of column to value. */
    private static void insert(String table, Map<String, Object> row) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < row.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        List<Object[]> params = new ArrayList<>();
        params.add(row.values().toArray());
        run("INSERT INTO " + table + " (" + String.join(",", row.keySet()) + ") VALUES (" + marks + ")", params);
    }

    /** A statement run once per parameter array; the tables it names count as touched. The table t_sca_X and the
     * entity sca_X are one data set: the table is filled with the entity's records first, and what the statement
     * changed goes back to them. */
    public static synchronized int[] execute(String sql, List<Object[]> params) {
        Matcher m = TABLE.matcher(sql);
        Map<String, Map<String, String>> columns = new LinkedHashMap<>();
        Map<String, Map<Long, Map<String, Object>>> before = new LinkedHashMap<>();
        while (m.find()) {
            String table = m.group(1).toLowerCase();
            TOUCHED.add(table);
            columns.put(table, fields(table));
            before.put(table, fill(table, columns.get(table)));
        }
        int[] counts = run(sql, params);
        before.forEach((table, rows) -> writeBack(table, columns.get(table), rows));
        return counts;
    }

    /** Each column of a table and the entity field it holds: field f is column f + f, a reference field (a column of
     * domain BASEDATA) f + f + id. */
    private static Map<String, String> fields(String table) {
        Map<String, String> out = new LinkedHashMap<>();
        try (PreparedStatement ps = H2DataSets.connection().prepareStatement("SELECT COLUMN_NAME, DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
            + " WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, table.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String column = rs.getString(1).toLowerCase();
                    out.put(column, "BASEDATA".equals(rs.getString(2)) ? column.substring(1, column.length() - 2) : column.substring(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Fills a table with its entity's stored records; answers its rows by id. */
    private static Map<Long, Map<String, Object>> fill(String table, Map<String, String> fields) {
        run("DELETE FROM " + table, Collections.singletonList(null));
        for (DynamicObject record : Store.get().all(table.substring(2))) {
            Map<String, Object> row = new LinkedHashMap<>();
            fields.forEach((column, field) -> row.put(column, Values.plain(record.get(field))));
            insert(table, row);
        }
        Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Map<String, Object> row : rows(table)) {
            rows.put(Values.toLong(row.get("fid")), row);
        }
        return rows;
    }

    /** The rows a statement changed or added go back to the entity's records: the columns that changed, new records. */
    private static void writeBack(String table, Map<String, String> fields, Map<Long, Map<String, Object>> before) {
        String entity = table.substring(2);
        for (Map<String, Object> row : rows(table)) {
            Map<String, Object> old = before.get(Values.toLong(row.get("fid")));
            DynamicObject record = old == null ? new DynamicObject(new DynamicObjectType(entity)) : Store.get().find(entity, row.get("fid")).copy();
            boolean changed = false;
            for (Map.Entry<String, String> f : fields.entrySet()) {
                Object v = row.get(f.getKey());
                if (old == null || !Values.same(v, old.get(f.getKey()))) {
                    record.set(f.getValue(), v instanceof java.util.Date ? new java.util.Date(((java.util.Date) v).getTime()) : Values.plain(v));
                    changed = true;
                }
            }
            if (changed) {
                Store.get().save(entity, record);
            }
        }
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
            out.put(table, rows(table));
        }
        return out;
    }

    private static List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> rows = new ArrayList<>();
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
        return rows;
    }
}
