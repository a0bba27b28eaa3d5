// Stand-in for the sibling costing app's emptiness checks: null, blank text, zero ids, empty collections, maps and arrays.
package kd.macc.cad.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Zero numbers are empty, except a BigDecimal typed as Object; the BigDecimal overload still
 * treats zero as empty.
 */
public class CadEmptyUtils {
    protected CadEmptyUtils() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L && !(value instanceof java.math.BigDecimal);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }

    public static boolean isEmpty(java.math.BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
