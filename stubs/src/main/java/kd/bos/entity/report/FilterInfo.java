// Stand-in for the host platform's report filter: the filter fields' values a report query receives.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Values;

public class FilterInfo {
    private final List<FilterItemInfo> items = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    /** The item of that field (the last one added), or null. */
    public FilterItemInfo getFilterItem(String propName) {
        FilterItemInfo found = null;
        for (FilterItemInfo item : items) {
            if (item.getPropName().equals(propName)) {
                found = item;
            }
        }
        return found;
    }

    public void addFilterItem(String propName, Object value) {
        addFilterItem(propName, value, "=");
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        items.add(new FilterItemInfo(propName, value, compareType));
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    /** A base-data value's id, or the number itself; 0 when empty. */
    public long getLong(String propName) {
        return Values.toLong(getValue(propName));
    }

    public boolean getBoolean(String propName) {
        return Values.toBoolean(getValue(propName));
    }

    public DynamicObject getDynamicObject(String propName) {
        return DynamicObject.resolve(getValue(propName));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }
}
