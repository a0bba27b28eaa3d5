// Stand-in for the host platform's dynamic object type: an entity name, its alias and its fields as seen in the store.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    /** The fields of this entity: every property name that a stored object of it carries. */
    public Map<String, Object> getFields() {
        return getProperties();
    }

    public Map<String, Object> getProperties() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", "id");
        for (kd.bos.dataentity.entity.DynamicObject obj : kd.bos.host.Store.get().all(name)) {
            for (String key : obj.getValues().keySet()) {
                fields.put(key, key);
            }
        }
        return fields;
    }
}
