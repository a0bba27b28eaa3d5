// Part of the host stand-in: value conversions and comparisons used by the store, the queries and the views.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {
    private Values() {
    }

    /** The id of a base-data value (a DynamicObject), or the value itself. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        return v;
    }

    public static long toLong(Object v) {
        v = plain(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Boolean toBoolean(Object v) {
        v = plain(v);
        if (v == null) {
            return Boolean.FALSE;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            if (s.length() == p.replace("'", "").length()) {
                try {
                    return new SimpleDateFormat(p).parse(s);
                } catch (ParseException ignored) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    public static boolean looksLikeDate(String s) {
        return s.matches("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}:\\d{2})?");
    }

    public static String toStr(Object v) {
        v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v == null ? null : v.toString();
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof Number) {
            return true;
        }
        return v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** Equality as the database sees it: blanks and null alike, numbers by value, booleans as 0/1. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a).equals(toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            return da == null ? db == null : da.equals(db);
        }
        if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
            return toBigDecimal(a).compareTo(toBigDecimal(b)) == 0;
        }
        if (a instanceof Number && b == null || b instanceof Number && a == null) {
            return false;
        }
        String sa = a == null ? "" : a.toString().trim();
        String sb = b == null ? "" : b.toString().trim();
        return sa.equals(sb);
    }

    /** Ordering for comparisons and sorts; null sorts first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da == null || db == null) {
                return da == null ? (db == null ? 0 : -1) : 1;
            }
            return da.compareTo(db);
        }
        if (isNumeric(a) && isNumeric(b)) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a).compareTo(toBoolean(b));
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean in(Object v, Object set) {
        if (set instanceof Collection) {
            for (Object o : (Collection<?>) set) {
                if (same(v, o)) {
                    return true;
                }
            }
            return false;
        }
        if (set != null && set.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(set);
            for (int i = 0; i < n; i++) {
                if (same(v, java.lang.reflect.Array.get(set, i))) {
                    return true;
                }
            }
            return false;
        }
        return same(v, set);
    }
}
