// Stand-in for the sibling costing app's DynamicObject helper: a field of each row as a list or set, and rows as combo items.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public final class DynamicObjectHelper {
    private DynamicObjectHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getFieldList(Collection<DynamicObject> rows, String field) {
        List<T> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            out.add((T) row.get(field));
        }
        return out;
    }

    public static List<Long> getIdList(Collection<DynamicObject> rows, String field) {
        return new ArrayList<>(getIdSet(rows, field));
    }

    public static Set<Long> getIdSet(Collection<DynamicObject> rows, String field) {
        Set<Long> out = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            out.add(row.getLong(field));
        }
        return out;
    }

    /** Rows of id and name as combo items (value id, caption name). */
    public static List<ComboItem> toComboItem(Collection<DynamicObject> rows) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject row : rows) {
            items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
        }
        return items;
    }
}
