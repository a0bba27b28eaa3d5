// Stand-in for the host platform's algo engine: the shared in-memory H2 database, DataSet factories and the expression-to-SQL translation.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Every DataSet is a table in schema ALGO of one in-memory H2 database; deriving a set runs SQL
 * over its table into a new table. Raw SQL of the product (kd.bos.db.DB) shares the database.
 */
public final class H2DataSets {
    static final String SCHEMA = "ALGO";
    private static final AtomicLong SEQ = new AtomicLong();
    private static Connection connection;

    private H2DataSets() {
    }

    /** The shared database (opened on first use). DataSet tables live in schema ALGO. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1");
                try (Statement st = connection.createStatement()) {
                    st.execute("CREATE SCHEMA IF NOT EXISTS " + SCHEMA);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot open the in-memory H2 database", e);
            }
        }
        return connection;
    }

    /** Drops every DataSet table (not the product's own tables). */
    public static synchronized void reset() {
        exec("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        exec("CREATE SCHEMA " + SCHEMA);
    }

    /**
     * A DataSet of the given rows. A null types array (or a null / UnknownType entry) takes the type
     * from the values: Long, Integer, BigDecimal, Double, String, Boolean or java.util.Date; a
     * field holding only nulls then has no type and adapts to what it is combined with.
     */
    public static DataSet of(String name, String[] fieldNames, DataType[] types, List<Object[]> rows) {
        synchronized (H2DataSets.class) {
            String table = newTable(name);
            StringBuilder cols = new StringBuilder();
            for (int i = 0; i < fieldNames.length; i++) {
                String type = sqlType(types == null ? null : types[i], rows, i);
                cols.append(i == 0 ? "" : ", ").append(type == null ? "NULL" : "CAST(NULL AS " + type + ")")
                        .append(' ').append(quote(fieldNames[i]));
            }
            exec("CREATE TABLE " + table + " AS SELECT " + cols + " WITH NO DATA");
            if (!rows.isEmpty()) {
                StringBuilder marks = new StringBuilder();
                for (int i = 0; i < fieldNames.length; i++) {
                    marks.append(i == 0 ? "?" : ",?");
                }
                String sql = "INSERT INTO " + table + " VALUES (" + marks + ")";
                try (PreparedStatement ps = connection().prepareStatement(sql)) {
                    for (Object[] row : rows) {
                        for (int i = 0; i < fieldNames.length; i++) {
                            Object v = row[i];
                            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
                        }
                        ps.addBatch();
                    }
                    ps.executeBatch();
                } catch (SQLException e) {
                    throw new IllegalStateException("DataSet insert failed: " + sql, e);
                }
            }
            return new H2DataSet(table);
        }
    }

    /** A DataSet of the rows of a JDBC result set (read to the end; the caller closes it). */
    public static DataSet of(String name, ResultSet rs) {
        try {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] names = new String[n];
            DataType[] types = new DataType[n];
            for (int i = 0; i < n; i++) {
                names[i] = md.getColumnLabel(i + 1);
                types[i] = dataType(md.getColumnType(i + 1));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = value(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return of(name, names, types, rows);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the result set into a DataSet", e);
        }
    }

    // ---- helpers shared with H2DataSet ----

    static String newTable(String name) {
        String tag = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "_");
        if (tag.length() > 40) {
            tag = tag.substring(tag.length() - 40);
        }
        return SCHEMA + ".\"DS" + SEQ.incrementAndGet() + (tag.isEmpty() ? "" : "_" + tag) + "\"";
    }

    static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    static synchronized void exec(String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("DataSet SQL failed: " + e.getMessage() + "\n  SQL: " + sql, e);
        }
    }

    /** Runs a query and hands back its meta and rows (values as the DataSet's rows hold them). */
    static synchronized Object[] query(String sql) {
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1), dataType(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = value(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return new Object[]{new RowMeta(fields), rows};
        } catch (SQLException e) {
            throw new IllegalStateException("DataSet SQL failed: " + e.getMessage() + "\n  SQL: " + sql, e);
        }
    }

    private static Object value(Object v) {
        return v instanceof Date && v.getClass() != Date.class ? new Date(((Date) v).getTime()) : v;
    }

    static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return DataType.BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
                return DataType.StringType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.UnknownType;
        }
    }

    /** The H2 column type for a field: from its DataType, else from its values; null when unknown. */
    private static String sqlType(DataType type, List<Object[]> rows, int col) {
        String kind = null;
        int scale = -1;
        for (Object[] row : rows) {
            Object v = row[col];
            if (v instanceof BigDecimal) {
                scale = Math.max(scale, ((BigDecimal) v).scale());
            }
            if (v != null && (type == null || type == DataType.UnknownType)) {
                kind = wider(kind, kindOf(v));
            }
        }
        if (type == DataType.LongType) {
            kind = "BIGINT";
        } else if (type == DataType.IntegerType) {
            kind = "INTEGER";
        } else if (type == DataType.BigDecimalType) {
            kind = "NUMERIC";
        } else if (type == DataType.DoubleType) {
            kind = "DOUBLE PRECISION";
        } else if (type == DataType.StringType) {
            kind = "VARCHAR";
        } else if (type == DataType.BooleanType) {
            kind = "BOOLEAN";
        } else if (type == DataType.DateType || type == DataType.TimestampType) {
            kind = "TIMESTAMP";
        }
        if ("NUMERIC".equals(kind)) {
            scale = scale < 0 ? 10 : scale;
            return "NUMERIC(" + (30 + scale) + "," + scale + ")";
        }
        return kind;
    }

    private static final List<String> NUMERIC_ORDER = Arrays.asList("INTEGER", "BIGINT", "NUMERIC", "DOUBLE PRECISION");

    private static String kindOf(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return "INTEGER";
        }
        if (v instanceof Long) {
            return "BIGINT";
        }
        if (v instanceof BigDecimal || v instanceof BigInteger) {
            return "NUMERIC";
        }
        if (v instanceof Double || v instanceof Float) {
            return "DOUBLE PRECISION";
        }
        if (v instanceof Boolean) {
            return "BOOLEAN";
        }
        if (v instanceof Date) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    private static String wider(String a, String b) {
        if (a == null || a.equals(b)) {
            return b;
        }
        int i = NUMERIC_ORDER.indexOf(a), j = NUMERIC_ORDER.indexOf(b);
        return i >= 0 && j >= 0 ? NUMERIC_ORDER.get(Math.max(i, j)) : "VARCHAR";
    }

    // ---- translation of the host's expressions to H2 SQL ----

    /** Words that are never field names. */
    private static final Set<String> STRUCTURE = new HashSet<>(Arrays.asList(
            "select", "from", "where", "by", "having", "as", "and", "or", "not", "null", "is", "in",
            "like", "case", "when", "then", "else", "end", "true", "false", "asc", "desc", "between",
            "distinct", "all", "union", "exists", "escape", "limit", "offset", "nulls"));
    /** Words that are SQL unless the set has a field of that name. */
    private static final Set<String> SQL_WORDS = new HashSet<>(Arrays.asList(
            "first", "last", "bigint", "int", "integer", "smallint", "varchar", "char", "character",
            "varying", "decimal", "numeric", "double", "precision", "real", "boolean", "date", "time",
            "timestamp"));

    /**
     * Translates an expression (or a select statement when from is given) over the fields of meta.
     * Field names become quoted identifiers (case as the set has them, prefixed by qualifier), other
     * names stay quoted as written (aliases); 9L becomes a BIGINT, "= null" / "!= null" become IS
     * [NOT] NULL, == becomes =. With from set, FROM from is put in (or replaces the statement's own).
     */
    static String translate(String expr, RowMeta meta, String qualifier, String from) {
        List<String> toks = tokenize(expr);
        StringBuilder out = new StringBuilder();
        int depth = 0;
        boolean fromDone = from == null;
        for (int k = 0; k < toks.size(); k++) {
            String t = toks.get(k);
            char c = t.charAt(0);
            String next = sig(toks, k, 1);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (Character.isWhitespace(c)) {
                out.append(' ');
            } else if (c == '\'' || c == '"' || c == '(' || c == ')' || c == ',') {
                out.append(t);
            } else if (Character.isDigit(c) || c == '.') {
                boolean isLong = t.endsWith("L") || t.endsWith("l");
                out.append(isLong ? "CAST(" + t.substring(0, t.length() - 1) + " AS BIGINT)" : t);
            } else if (Character.isJavaIdentifierStart(c)) {
                String low = t.toLowerCase();
                boolean clause = ("group".equals(low) || "order".equals(low)) && "by".equalsIgnoreCase(next);
                if (!fromDone && depth == 0 && (clause || low.equals("where") || low.equals("having")
                        || low.equals("limit") || low.equals("union") || low.equals("from"))) {
                    out.append(" FROM ").append(from).append(' ');
                    fromDone = true;
                    if (low.equals("from")) {
                        k = skipTo(toks, k, 1);
                        continue;
                    }
                }
                int f = "(".equals(next) || clause || STRUCTURE.contains(low) ? -1 : meta.getFieldIndex(t);
                if (f < 0) {
                    boolean word = "(".equals(next) || clause || STRUCTURE.contains(low) || SQL_WORDS.contains(low);
                    out.append(word ? t : quote(t));
                    continue;
                }
                String col = qualifier + quote(meta.getField(f).getName());
                String prev = sig(toks, k, -1), prev2 = sig(toks, k, -2);
                boolean untypedAggregate = meta.getDataType(f) == DataType.UnknownType && "(".equals(prev) && ")".equals(next)
                        && ("sum".equalsIgnoreCase(prev2) || "avg".equalsIgnoreCase(prev2));
                out.append(untypedAggregate ? "CAST(" + col + " AS NUMERIC(40,10))" : col);
            } else if (t.equals("=") || t.equals("==") || t.equals("!=") || t.equals("<>")) {
                if ("null".equalsIgnoreCase(next)) {
                    out.append(t.equals("=") || t.equals("==") ? " IS NULL" : " IS NOT NULL");
                    k = skipTo(toks, k, 1);
                } else {
                    out.append(t.equals("==") ? "=" : t.equals("!=") ? "<>" : t);
                }
            } else {
                out.append(t);
            }
        }
        if (!fromDone) {
            out.append(" FROM ").append(from);
        }
        return out.toString();
    }

    /** The n-th significant (non-blank) token after (n > 0) or before (n < 0) position k, or "". */
    private static String sig(List<String> toks, int k, int n) {
        int i = skipTo(toks, k, n);
        return i >= 0 && i < toks.size() ? toks.get(i) : "";
    }

    private static int skipTo(List<String> toks, int k, int n) {
        int step = n > 0 ? 1 : -1;
        int i = k;
        for (int left = Math.abs(n); left > 0; left--) {
            i += step;
            while (i >= 0 && i < toks.size() && Character.isWhitespace(toks.get(i).charAt(0))) {
                i += step;
            }
        }
        return i;
    }

    private static List<String> tokenize(String s) {
        List<String> toks = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(s.charAt(j))) {
                    j++;
                }
            } else if (c == '\'' || c == '"' || c == '`') {
                while (j < n && (s.charAt(j) != c || (j + 1 < n && s.charAt(j + 1) == c && c != '`'))) {
                    j += s.charAt(j) == c ? 2 : 1;
                }
                j = Math.min(j + 1, n);
                if (c == '`') {
                    toks.add(quote(s.substring(i + 1, j - 1)));
                    i = j;
                    continue;
                }
            } else if (Character.isDigit(c) || (c == '.' && j < n && Character.isDigit(s.charAt(j)))) {
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l')
                        && (j + 1 >= n || !Character.isJavaIdentifierPart(s.charAt(j + 1)))) {
                    j++;
                }
            } else if (Character.isJavaIdentifierStart(c)) {
                while (j < n && (Character.isJavaIdentifierPart(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
            } else if (j < n && Arrays.asList("!=", "<>", "<=", ">=", "==", "||").contains(s.substring(i, j + 1))) {
                j++;
            }
            toks.add(s.substring(i, j));
            i = j;
        }
        return toks;
    }
}
