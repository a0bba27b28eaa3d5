// Stand-in for the host platform's form data model: holds the data object and fires propertyChanged on the plug-ins.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IBillModel {
    private final String entityName;
    private DynamicObject dataEntity;
    /** Header keys that hold base data: a number set on them is resolved to the record. */
    private final Set<String> basedataKeys = new HashSet<>();
    /** Multi-select base-data keys: a collection of rows, each holding the record in "fbasedataid". */
    private final Set<String> multiBasedataKeys = new HashSet<>();
    /** Entry of each entry field, where the scenario names it. */
    private final Map<String, String> fieldEntry = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<Consumer<PropertyChangedArgs>> listeners = new ArrayList<>();
    private boolean dataChanged;
    private int initDepth;

    protected AbstractFormDataModel(String entityName) {
        this.entityName = entityName;
        this.dataEntity = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        if (dataEntity.getDataEntityType() == null) {
            dataEntity.setDataEntityType(EntityMetadataCache.getDataEntityType(entityName));
        }
        for (Map.Entry<String, Object> e : dataEntity.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObject) {
                basedataKeys.add(e.getKey());
            }
        }
    }

    public Set<String> getBasedataKeys() {
        return basedataKeys;
    }

    public Set<String> getMultiBasedataKeys() {
        return multiBasedataKeys;
    }

    /** A multi-select value as its rows: ids (an array or a list) become rows holding the records; null none. */
    public DynamicObjectCollection toMultiBasedata(String key, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(key), dataEntity);
        Iterable<?> ids = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
            : value instanceof Iterable ? (Iterable<?>) value : java.util.Collections.emptyList();
        for (Object id : ids) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid_id", kd.bos.host.Values.toLong(id));
            row.set("fbasedataid", DynamicObject.resolve(id));
        }
        return rows;
    }

    public Map<String, String> getFieldEntry() {
        return fieldEntry;
    }

    public void addPropertyChangedListener(Consumer<PropertyChangedArgs> listener) {
        listeners.add(listener);
    }

    /** The entry of an entry field: as the scenario names it, else the entry whose row holds it. */
    public String entryOf(String key, int row) {
        String entry = fieldEntry.get(key);
        if (entry != null) {
            return entry;
        }
        String only = null;
        for (Map.Entry<String, Object> e : dataEntity.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                if (row < rows.size() && rows.get(row).containsProperty(key)) {
                    return e.getKey();
                }
                only = only == null ? e.getKey() : "";
            }
        }
        return only == null || only.isEmpty() ? null : only;
    }

    @Override
    public Object getValue(String key) {
        if (!dataEntity.containsProperty(key) && entryOf(key, 0) != null && fieldEntry.containsKey(key)) {
            return getValue(key, Math.max(0, getEntryCurrentRowIndex(fieldEntry.get(key))));
        }
        Object v = dataEntity.get(key);
        if (v instanceof Number && basedataKeys.contains(key)) {
            return DynamicObject.resolve(v);
        }
        return v;
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key, row);
        if (entry == null) {
            return getValue(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row < 0 || row >= rows.size()) {
            return null;
        }
        Object v = rows.get(row).get(key);
        if (v instanceof Number && basedataKeys.contains(key)) {
            return DynamicObject.resolve(v);
        }
        return v;
    }

    private Object convert(String key, Object value, Object old) {
        if (multiBasedataKeys.contains(key)) {
            return toMultiBasedata(key, value);
        }
        if ((value instanceof Number || value instanceof String && ((String) value).matches("\\d+"))
            && (old instanceof DynamicObject || basedataKeys.contains(key))) {
            basedataKeys.add(key);
            return DynamicObject.resolve(value);
        }
        if (value instanceof DynamicObject) {
            basedataKeys.add(key);
        }
        return value;
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = dataEntity.get(key);
        Object v = convert(key, value, old);
        dataEntity.set(key, v);
        fire(key, v, old, -1, dataEntity);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key, row);
        if (entry == null || row < 0) {
            setValue(key, value);
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        while (rows.size() <= row) {
            rows.addNew();
        }
        DynamicObject target = rows.get(row);
        Object old = target.get(key);
        Object v = convert(key, value, old);
        target.set(key, v);
        fire(key, v, old, row, target);
    }

    private void fire(String key, Object value, Object old, int row, DynamicObject target) {
        dataChanged = true;
        if (initDepth > 0 || sameValue(value, old)) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(property(key),
            new ChangeData[]{new ChangeData(row, value, old, target)});
        for (Consumer<PropertyChangedArgs> listener : new ArrayList<>(listeners)) {
            listener.accept(args);
        }
    }

    private static boolean sameValue(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static IDataEntityProperty property(String key) {
        return () -> key;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return dataEntity.containsProperty(key) || fieldEntry.containsKey(key) || basedataKeys.contains(key) ? property(key) : null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        return row == null ? (getEntryRowCount(entry) > 0 ? 0 : -1) : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        return getEntryRowCount(entry) - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entry);
            DynamicObject row = getEntryEntity(entry).get(rows[i]);
            for (String field : setter.getFields()) {
                fieldEntry.put(field, entry);
                Object v = setter.getValue(field, i);
                row.set(field, v instanceof Number && basedataKeys.contains(field) ? DynamicObject.resolve(v) : v);
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entry);
        List<DynamicObject> gone = new ArrayList<>();
        for (int row : rows) {
            if (row >= 0 && row < all.size()) {
                gone.add(all.get(row));
            }
        }
        all.removeAll(gone);
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * The body is empty in this stub, so the call changes nothing; in the host platform the model
     * writes its current data into the form's page cache, so that changes made directly on the
     * data object are kept for later requests.
     */
    @Override
    public void updateCache() {
    }
}
