// Stand-in for the host platform's query filter: a property, an operator and a value, with and/or nests evaluated left to right.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.host.Values;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String property, String cp, Object... values) {
        return new QFilter(property, cp, values != null && values.length == 1 ? values[0] : values);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Each nest as {"and" or "or", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            c.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Gives the same text as toString, and nothing here reads it back, whereas the platform's
     * serialized form is meant to be turned back into a QFilter.
     */
    public String toSerializedString() {
        return toString();
    }

    private static String text(Object v) {
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                items.add(text(o));
            }
            return "(" + String.join(",", items) + ")";
        }
        if (v != null && v.getClass().isArray() && !(v instanceof char[])) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                items.add(java.lang.reflect.Array.get(v, i));
            }
            return text(items);
        }
        Object p = Values.plain(v);
        if (p instanceof String || p instanceof java.util.Date) {
            return "'" + Values.toStr(p) + "'";
        }
        return String.valueOf(p);
    }

    @Override
    public String toString() {
        String s = cp.contains("null") ? property + " " + cp : property + " " + cp + " " + text(value);
        if (nests.isEmpty()) {
            return s;
        }
        StringBuilder sb = new StringBuilder("(").append(s);
        for (Object[] nest : nests) {
            sb.append(' ').append(((String) nest[0]).toUpperCase()).append(" (").append(nest[1]).append(')');
        }
        return sb.append(')').toString();
    }
}
