// Stand-in for the host platform's DynamicObject: a schema-less record of named values; dotted paths walk base data and entries.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase implements Serializable {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DynamicObject parent;

    public DynamicObject() {
        this((DynamicObjectType) null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        values.put("id", pk);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void setDataEntityType(DynamicObjectType type) {
        this.type = type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** A value by name or dotted path; ids of base data are resolved from the store on the way. */
    public Object get(String name) {
        // A name this record does not hold gives null here, while the host fails on a property its
        // entity type lacks.
        if (name == null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) { // a flat query row holds "a.b" by its selected name
            return isIdAlias(name) ? Values.plain(values.get(name.substring(0, name.length() - 3))) : values.get(name);
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object v = values.get(head);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        if (v instanceof Number && "id".equals(rest)) {
            return v;
        }
        DynamicObject ref = resolve(v);
        return ref == null ? null : ref.get(rest);
    }

    public Object get(int index) {
        int i = 0;
        for (Object v : values.values()) {
            if (i++ == index) {
                return v;
            }
        }
        return null;
    }

    /** A base-data value as an object: held as one, or held as an id and found in the store. */
    public static DynamicObject resolve(Object v) {
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Number || v instanceof String && ((String) v).matches("\\d+")) {
            long id = Values.toLong(v);
            if (id == 0L) {
                return null;
            }
            DynamicObject found = Store.get().findById(id);
            if (found == null) {
                found = new DynamicObject();
                found.set("id", id);
            }
            return found;
        }
        return null;
    }

    /** The host's "<base data>_id" property: the id of base data held under <base data>. */
    private boolean isIdAlias(String name) {
        return name.endsWith("_id") && !values.containsKey(name);
    }

    public void set(String name, Object value) {
        if (isIdAlias(name)) {
            values.put(name.substring(0, name.length() - 3), value);
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object holder = get(name.substring(0, dot));
            if (holder instanceof DynamicObject) {
                ((DynamicObject) holder).set(name.substring(dot + 1), value);
                return;
            }
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    public void set(int index, Object value) {
        int i = 0;
        for (String key : values.keySet()) {
            if (i++ == index) {
                values.put(key, value);
                return;
            }
        }
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public Integer getInteger(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toBigDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(Values.toStr(v));
    }

    public DynamicObject getDynamicObject(String name) {
        return resolve(get(name));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v != null) {
            return (DynamicObjectCollection) v; // a value that is no collection fails, as in the host
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        if (name.indexOf('.') < 0) {
            values.put(name, rows);
        }
        return rows;
    }

    /** A copy whose entries are copied too; base data stays shared. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    rows.add(row.copy());
                }
                v = rows;
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
