// Stand-in for the sibling costing app's entity property helper: the field keys of an entity, its entry and its sub-entry, as its stored records carry them.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public final class EntityPropertyHelper {
    private EntityPropertyHelper() {
    }

    /** The header fields of the entity. */
    public static Set<String> getPropertys(String entity) {
        return keys(Store.get().all(entity));
    }

    /** The fields of the entity's entry rows. */
    public static Set<String> getEntryPropertys(String entity, String entryKey, String sonEntryKey) {
        return keys(rows(Store.get().all(entity), entryKey));
    }

    /** The fields of the sub-entry rows under the entity's entry rows. */
    public static Set<String> getSonEntryPropertys(String entity, String entryKey, String sonEntryKey) {
        return keys(rows(rows(Store.get().all(entity), entryKey), sonEntryKey));
    }

    private static List<DynamicObject> rows(Collection<DynamicObject> parents, String entryKey) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject parent : parents) {
            Object entry = parent.get(entryKey);
            if (entry instanceof DynamicObjectCollection) {
                out.addAll((DynamicObjectCollection) entry);
            }
        }
        return out;
    }

    private static Set<String> keys(Collection<DynamicObject> rows) {
        Set<String> keys = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            keys.addAll(row.getValues().keySet());
        }
        return keys;
    }
}
