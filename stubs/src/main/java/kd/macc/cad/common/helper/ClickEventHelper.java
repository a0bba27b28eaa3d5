// Stand-in for the sibling costing app's filter-panel helper: a column's current selection, and dropping a field from a search.
package kd.macc.cad.common.helper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.FilterContainerSearchClickArgs;

public final class ClickEventHelper {
    private ClickEventHelper() {
    }

    /** The column's selected values, read from its "selectValue" field on the class or a superclass. */
    public static Object getSelectValue(Class<?> type, Object column) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("selectValue");
                field.setAccessible(true);
                return field.get(column);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return null;
    }

    /** Removes the field's entries from the search's custom filter. */
    public static void deleteCustomFilter(FilterContainerSearchClickArgs args, String fieldName) {
        List<Map<String, List<Object>>> custom = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (custom != null) {
            custom.removeIf(f -> f.get("FieldName") != null && f.get("FieldName").contains(fieldName));
        }
    }
}
