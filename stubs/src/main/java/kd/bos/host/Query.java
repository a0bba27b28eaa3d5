// Part of the host stand-in: evaluates QFilters, selects and orders on the stored records.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Every value found at a dotted path, walking base data and every row of an entry. */
    public static List<Object> valuesAt(Object start, String path) {
        List<Object> out = new ArrayList<>();
        collect(start, path, out);
        return out;
    }

    private static void collect(Object node, String path, List<Object> out) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) node) {
                collect(row, path, out);
            }
            return;
        }
        DynamicObject obj = DynamicObject.resolve(node);
        if (obj == null) {
            out.add(null);
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v = obj.getValues().get(head);
        if (v == null && "id".equals(head)) {
            v = obj.getPkValue();
        }
        if (dot < 0) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    out.add(row.getPkValue());
                }
                return;
            }
            out.add(v);
            return;
        }
        String rest = path.substring(dot + 1);
        if (v instanceof Number && "id".equals(rest)) {
            out.add(v);
            return;
        }
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()) {
            out.add(null);
            return;
        }
        collect(v, rest, out);
    }

    /** One flat context: the header and the entry row chosen for each flattened entry path. */
    static final class Ctx {
        final DynamicObject header;
        final Map<String, DynamicObject> rows = new LinkedHashMap<>();

        Ctx(DynamicObject header) {
            this.header = header;
        }

        List<Object> values(String path) {
            String best = null;
            for (String prefix : rows.keySet()) {
                if (path.startsWith(prefix + ".") && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
            if (best == null) {
                return valuesAt(header, path);
            }
            DynamicObject row = rows.get(best);
            List<Object> out = new ArrayList<>();
            if (row == null) {
                out.add(null);
                return out;
            }
            return valuesAt(row, path.substring(best.length() + 1));
        }

        Object value(String path) {
            List<Object> vs = values(path);
            return vs.isEmpty() ? null : vs.get(0);
        }
    }

    public static boolean test(QFilter f, DynamicObject obj) {
        return test(f, new Ctx(obj));
    }

    static boolean test(QFilter f, Ctx ctx) {
        if (f == null) {
            return true;
        }
        boolean result = testOne(f, ctx);
        for (Object[] nest : f.getNests()) {
            boolean next = test((QFilter) nest[1], ctx);
            result = "or".equals(nest[0]) ? result || next : result && next;
        }
        return result;
    }

    private static boolean testOne(QFilter f, Ctx ctx) {
        String p = f.getProperty() == null ? "" : f.getProperty().trim();
        List<Object> candidates;
        if (p.matches("-?\\d+")) {
            candidates = new ArrayList<>();
            candidates.add(Long.parseLong(p));
        } else {
            candidates = ctx.values(p);
        }
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        for (Object v : candidates) {
            if (match(v, f.getCP(), f.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlank(Object v) {
        Object p = Values.plain(v);
        return p == null || p.toString().trim().isEmpty();
    }

    static boolean match(Object v, String cp, Object value) {
        switch (cp) {
            case "=":
                return Values.same(v, value);
            case "!=":
            case "<>":
                return !Values.same(v, value);
            case ">":
                return v != null && value != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && value != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && value != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && value != null && Values.compare(v, value) <= 0;
            case "in":
                return Values.in(v, value);
            case "not in":
                return !Values.in(v, value);
            case "like":
            case "ftlike": {
                String s = Values.toStr(v);
                String pattern = ("" + value).replace("%", "\u0000");
                pattern = Pattern.quote(pattern).replace("\u0000", "\\E.*\\Q");
                return s != null && Pattern.compile(pattern, Pattern.DOTALL).matcher(s).matches();
            }
            case "is null":
                return isBlank(v);
            case "is not null":
                return !isBlank(v);
            default:
                throw new IllegalArgumentException("operator not handled by the stand-in: " + cp);
        }
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        return testAll(filters, new Ctx(obj));
    }

    static boolean testAll(QFilter[] filters, Ctx ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (!test(f, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The stored records of an entity that pass the filters. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : Store.get().all(entity)) {
            if (testAll(filters, obj)) {
                out.add(obj);
            }
        }
        return out;
    }

    /** Select items: {expression, name}. */
    public static List<String[]> parseSelect(String selectFields) {
        List<String[]> out = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty()) {
            return out;
        }
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+(?i:as)\\s+|\\s+");
            out.add(new String[]{parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
        }
        return out;
    }

    /** Flat rows of an entity: one per entry row when an entry field is selected. */
    public static List<DynamicObject> rows(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String[]> select = parseSelect(selectFields);
        List<Ctx> ctxs = new ArrayList<>();
        for (DynamicObject obj : Store.get().all(entity)) {
            for (Ctx ctx : flatten(obj, select)) {
                if (testAll(filters, ctx)) {
                    ctxs.add(ctx);
                }
            }
        }
        sort(ctxs, orderBys);
        DynamicObjectType type = new DynamicObjectType(entity);
        List<DynamicObject> out = new ArrayList<>();
        for (Ctx ctx : ctxs) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            for (String[] item : select) {
                Object v = ctx.value(item[0]);
                row.getValues().put(item[1], v instanceof DynamicObjectCollection ? null : Values.plain(v));
            }
            out.add(row);
        }
        return out;
    }

    private static List<Ctx> flatten(DynamicObject obj, List<String[]> select) {
        List<String> prefixes = new ArrayList<>();
        for (String[] item : select) {
            String[] parts = item[0].split("\\.");
            String prefix = "";
            Object node = obj;
            for (int i = 0; i < parts.length - 1; i++) {
                prefix = prefix.isEmpty() ? parts[i] : prefix + "." + parts[i];
                Object v = node instanceof DynamicObject ? ((DynamicObject) node).getValues().get(parts[i]) : null;
                if (v instanceof DynamicObjectCollection) {
                    if (!prefixes.contains(prefix)) {
                        prefixes.add(prefix);
                    }
                    DynamicObjectCollection rows = (DynamicObjectCollection) v;
                    node = rows.isEmpty() ? null : rows.get(0);
                } else {
                    node = v;
                }
            }
        }
        prefixes.sort(Comparator.comparingInt(String::length));
        List<Ctx> ctxs = new ArrayList<>();
        ctxs.add(new Ctx(obj));
        for (String prefix : prefixes) {
            List<Ctx> next = new ArrayList<>();
            for (Ctx ctx : ctxs) {
                Object holder = entryOf(ctx, prefix);
                List<DynamicObject> rows = holder instanceof Collection ? new ArrayList<>((DynamicObjectCollection) holder) : new ArrayList<>();
                if (rows.isEmpty()) {
                    rows.add(null);
                }
                for (DynamicObject row : rows) {
                    Ctx c = new Ctx(obj);
                    c.rows.putAll(ctx.rows);
                    c.rows.put(prefix, row);
                    next.add(c);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    private static Object entryOf(Ctx ctx, String prefix) {
        int dot = prefix.lastIndexOf('.');
        if (dot < 0) {
            return ctx.header.getValues().get(prefix);
        }
        DynamicObject parentRow = ctx.rows.get(prefix.substring(0, dot));
        return parentRow == null ? null : parentRow.getValues().get(prefix.substring(dot + 1));
    }

    private static void sort(List<Ctx> ctxs, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<Ctx> cmp = null;
        for (String item : orderBys.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String path = parts[0];
            Comparator<Ctx> c = (a, b) -> Values.compare(a.value(path), b.value(path));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            ctxs.sort(cmp);
        }
    }
}
