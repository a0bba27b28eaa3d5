// Part of the host stand-in: the in-memory store of records by entity name, with the changes a run made.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
    private static Store current = new Store();

    private final Map<String, Map<Long, DynamicObject>> entities = new LinkedHashMap<>();
    /** entity -> change kind (inserted/updated/deleted) -> id -> record. */
    private final Map<String, Map<String, Map<Long, Object>>> changes = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1_000_000L);

    public static Store get() {
        return current;
    }

    public static synchronized Store reset() {
        current = new Store();
        return current;
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    public synchronized Collection<DynamicObject> all(String entity) {
        Map<Long, DynamicObject> rows = entities.get(entity);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    public synchronized DynamicObject find(String entity, Object id) {
        Map<Long, DynamicObject> rows = entities.get(entity);
        return rows == null ? null : rows.get(Values.toLong(id));
    }

    /** A record of any entity by its id, as a base-data id is resolved. */
    public synchronized DynamicObject findById(long id) {
        for (Map<Long, DynamicObject> rows : entities.values()) {
            DynamicObject found = rows.get(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Seeds a record as it is, without counting it as a change. */
    public synchronized void seed(String entity, DynamicObject obj) {
        prepare(entity, obj);
        entities.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(Values.toLong(obj.getPkValue()), obj);
    }

    private void prepare(String entity, DynamicObject obj) {
        if (obj.getDataEntityType() == null || !entity.equals(obj.getDataEntityType().getName())) {
            obj.setDataEntityType(new DynamicObjectType(entity));
        }
        if (Values.toLong(obj.getPkValue()) == 0L) {
            obj.setPkValue(newId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (Values.toLong(row.getPkValue()) == 0L) {
                        row.setPkValue(newId());
                    }
                    for (Object sub : row.getValues().values()) {
                        if (sub instanceof DynamicObjectCollection) {
                            for (DynamicObject subRow : (DynamicObjectCollection) sub) {
                                if (Values.toLong(subRow.getPkValue()) == 0L) {
                                    subRow.setPkValue(newId());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Saves a copy of the record (insert or update); ids are given where missing. */
    public synchronized DynamicObject save(String entity, DynamicObject obj) {
        prepare(entity, obj);
        long id = Values.toLong(obj.getPkValue());
        Map<Long, DynamicObject> rows = entities.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        DynamicObject before = rows.get(id);
        DynamicObject stored = obj.copy();
        if (before != null) {
            // a partial object updates only the properties it carries
            DynamicObject merged = before.copy();
            merged.getValues().putAll(stored.getValues());
            stored = merged;
        }
        rows.put(id, stored);
        boolean inserted = before == null || changes(entity, "inserted").containsKey(id);
        changes(entity, inserted ? "inserted" : "updated").put(id, stored);
        return stored;
    }

    /** Restores, when run, the records and changes as they are now: an operation's failed transaction rolls back. */
    public synchronized Runnable snapshot() {
        Map<String, Map<Long, DynamicObject>> rows = new LinkedHashMap<>();
        entities.forEach((k, v) -> rows.put(k, new LinkedHashMap<>(v)));
        Map<String, Map<String, Map<Long, Object>>> changed = new LinkedHashMap<>();
        changes.forEach((k, v) -> v.forEach((kind, ids) -> changed.computeIfAbsent(k, x -> new LinkedHashMap<>()).put(kind, new LinkedHashMap<>(ids))));
        return () -> {
            synchronized (this) {
                entities.clear();
                entities.putAll(rows);
                changes.clear();
                changes.putAll(changed);
            }
        };
    }

    public synchronized boolean delete(String entity, Object pk) {
        long id = Values.toLong(pk);
        Map<Long, DynamicObject> rows = entities.get(entity);
        if (rows == null || rows.remove(id) == null) {
            return false;
        }
        if (changes(entity, "inserted").remove(id) == null) {
            changes(entity, "updated").remove(id);
            changes(entity, "deleted").put(id, id);
        }
        return true;
    }

    private Map<Long, Object> changes(String entity, String kind) {
        return changes.computeIfAbsent(entity, k -> new LinkedHashMap<>()).computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    /** The changes of this run by entity: inserted and updated records, deleted ids. */
    public synchronized Map<String, Map<String, List<Object>>> changes() {
        Map<String, Map<String, List<Object>>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Map<Long, Object>>> e : changes.entrySet()) {
            Map<String, List<Object>> kinds = new LinkedHashMap<>();
            for (Map.Entry<String, Map<Long, Object>> k : e.getValue().entrySet()) {
                if (!k.getValue().isEmpty()) {
                    kinds.put(k.getKey(), new ArrayList<>(k.getValue().values()));
                }
            }
            if (!kinds.isEmpty()) {
                out.put(e.getKey(), kinds);
            }
        }
        return out;
    }
}
