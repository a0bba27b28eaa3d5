// Stand-in for the host platform's DataSet implementation: one DataSet held as a table of the shared in-memory H2 database.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** Each derivation runs SQL over this set's table into a new table, so this set stays readable. */
final class H2DataSet implements DataSet {
    private static final String IN_ORDER = " ORDER BY _ROWID_";
    private String table;
    private RowMeta meta;
    private Iterator<Row> cursor;

    H2DataSet(String table) {
        this.table = table;
    }

    /**
     * In this stub a derived set leaves its source readable, so a set can be read or derived
     * again; on the platform a DataSet can be iterated only once and is used up by the sets built
     * on it, so there copy() is needed before reusing it.
     */
    private static H2DataSet derive(String select) {
        String t = H2DataSets.newTable(null);
        H2DataSets.exec("CREATE TABLE " + t + " AS " + select);
        return new H2DataSet(t);
    }

    private String sql(String expr) {
        return H2DataSets.translate(expr, getRowMeta(), "", null);
    }

    private String columns(String replaced, String expr) {
        StringBuilder cols = new StringBuilder();
        for (String name : getRowMeta().getFieldNames()) {
            cols.append(cols.length() == 0 ? "" : ", ");
            cols.append(name.equalsIgnoreCase(replaced) ? "(" + sql(expr) + ") AS " : "").append(H2DataSets.quote(name));
        }
        return cols.toString();
    }

    @Override
    public RowMeta getRowMeta() {
        if (meta == null) {
            meta = (RowMeta) H2DataSets.query("SELECT * FROM " + table + " LIMIT 0")[0];
        }
        return meta;
    }

    @Override
    public DataSet select(String fields) {
        return derive("SELECT " + sql(fields) + " FROM " + table + IN_ORDER);
    }

    @Override
    public DataSet select(String[] fields) {
        return select(String.join(",", fields));
    }

    @Override
    public DataSet filter(String expr) {
        return derive("SELECT * FROM " + table + " WHERE (" + sql(expr) + ")" + IN_ORDER);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Group(fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Join((H2DataSet) other, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    @Override
    public DataSet union(DataSet... others) {
        StringBuilder sql = new StringBuilder("(SELECT * FROM " + table + IN_ORDER + ")");
        for (DataSet other : others) {
            sql.append(" UNION ALL (SELECT * FROM ").append(((H2DataSet) other).table).append(IN_ORDER).append(')');
        }
        return derive(sql.toString());
    }

    @Override
    public DataSet orderBy(String[] fields) {
        return derive("SELECT * FROM " + table + " ORDER BY " + sql(String.join(",", fields)) + ", _ROWID_");
    }

    @Override
    public DataSet distinct() {
        return derive("SELECT DISTINCT * FROM " + table);
    }

    @Override
    public DataSet copy() {
        return derive("SELECT * FROM " + table + IN_ORDER);
    }

    @Override
    public DataSet executeSql(String sql) {
        return derive(H2DataSets.translate(sql, getRowMeta(), "", table));
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return derive("SELECT " + columns(null, null) + ", (" + sql(expr) + ") AS "
                + H2DataSets.quote(alias) + " FROM " + table + IN_ORDER);
    }

    @Override
    public DataSet updateField(String field, String expr) {
        getRowMeta().getField(field);
        H2DataSet updated = derive("SELECT " + columns(field, expr) + " FROM " + table + IN_ORDER);
        H2DataSets.exec("DROP TABLE " + table);
        table = updated.table;
        meta = null;
        cursor = null;
        return this;
    }

    @Override
    public int count(String field, boolean distinct) {
        String what = distinct ? "COUNT(DISTINCT " + sql(field) + ")" : "COUNT(*)";
        List<?> rows = (List<?>) H2DataSets.query("SELECT " + what + " FROM " + table)[1];
        return ((Number) ((Object[]) rows.get(0))[0]).intValue();
    }

    @Override
    public boolean isEmpty() {
        return ((List<?>) H2DataSets.query("SELECT 1 FROM " + table + " LIMIT 1")[1]).isEmpty();
    }

    @Override
    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    @Override
    public Row next() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.next();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Row> iterator() {
        Object[] result = H2DataSets.query("SELECT * FROM " + table + IN_ORDER);
        RowMeta rowMeta = (RowMeta) result[0];
        List<Row> rows = new ArrayList<>();
        for (Object[] values : (List<Object[]>) result[1]) {
            rows.add(new Row(rowMeta, values));
        }
        return rows.iterator();
    }

    @Override
    public void close() {
        H2DataSets.exec("DROP TABLE IF EXISTS " + table);
    }

    @Override
    public String toString() {
        return "DataSet" + getRowMeta() + " in " + table;
    }

    private final class Group implements GroupbyDataSet {
        private final String[] keys;
        private final List<String> aggregates = new ArrayList<>();

        Group(String[] keys) {
            this.keys = keys;
        }

        private GroupbyDataSet add(String fn, String field, String alias) {
            String arg = sql(field);
            int f = getRowMeta().getFieldIndex(field);
            DataType type = f < 0 ? null : getRowMeta().getDataType(f);
            String expr = fn + "(" + arg + ")";
            if ("SUM".equals(fn) && type == DataType.UnknownType) {
                expr = "SUM(CAST(" + arg + " AS NUMERIC(40,10)))";
            } else if ("SUM".equals(fn) && (type == DataType.LongType || type == DataType.IntegerType)) {
                expr = "CAST(SUM(" + arg + ") AS BIGINT)";
            }
            aggregates.add(expr + " AS " + H2DataSets.quote(alias));
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return add("SUM", field, field);
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            return add("SUM", field, alias);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return add("MAX", field, field);
        }

        @Override
        public GroupbyDataSet max(String field, String alias) {
            return add("MAX", field, alias);
        }

        @Override
        public DataSet finish() {
            List<String> items = new ArrayList<>();
            String keyList = keys.length == 0 ? "" : sql(String.join(",", keys));
            if (!keyList.isEmpty()) {
                items.add(keyList);
            }
            items.addAll(aggregates);
            return derive("SELECT " + String.join(", ", items) + " FROM " + table
                    + (keyList.isEmpty() ? "" : " GROUP BY " + keyList));
        }
    }

    private final class Join implements JoinDataSet {
        private final H2DataSet right;
        private final JoinType type;
        private final List<String> conditions = new ArrayList<>();
        private final List<String> items = new ArrayList<>();

        Join(H2DataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        private void item(String field, H2DataSet side, String alias) {
            RowMeta m = side.getRowMeta();
            int i = m.getFieldIndex(field.trim());
            String name = i < 0 ? null : H2DataSets.quote(m.getField(i).getName());
            items.add(i < 0 ? H2DataSets.translate(field, m, alias, null) : alias + name + " AS " + name);
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            // a key missing on its side is an error, not a column of the other side
            getRowMeta().getField(leftField.trim());
            right.getRowMeta().getField(rightField.trim());
            conditions.add(H2DataSets.translate(leftField, getRowMeta(), "\"l\".", null) + " IS NOT DISTINCT FROM "
                    + H2DataSets.translate(rightField, right.getRowMeta(), "\"r\".", null));
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            for (String f : leftFields) {
                item(f, H2DataSet.this, "\"l\".");
            }
            for (String f : rightFields) {
                item(f, right, "\"r\".");
            }
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            for (String f : fields) {
                boolean left = getRowMeta().getFieldIndex(f.trim()) >= 0 || right.getRowMeta().getFieldIndex(f.trim()) < 0;
                item(f, left ? H2DataSet.this : right, left ? "\"l\"." : "\"r\".");
            }
            return this;
        }

        @Override
        public DataSet finish() {
            if (items.isEmpty()) {
                List<String> rightOnly = new ArrayList<>();
                for (String f : right.getRowMeta().getFieldNames()) {
                    if (getRowMeta().getFieldIndex(f) < 0) {
                        rightOnly.add(f);
                    }
                }
                select(getRowMeta().getFieldNames(), rightOnly.toArray(new String[0]));
            }
            String join = type == JoinType.LEFT ? " LEFT JOIN " : type == JoinType.RIGHT ? " RIGHT JOIN " : " INNER JOIN ";
            return derive("SELECT " + String.join(", ", items) + " FROM " + table + " \"l\"" + join + right.table + " \"r\" ON "
                    + (conditions.isEmpty() ? "1=1" : String.join(" AND ", conditions)) + " ORDER BY \"l\"._ROWID_, \"r\"._ROWID_");
        }
    }
}
