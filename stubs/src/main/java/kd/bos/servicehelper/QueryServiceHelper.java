// Stand-in for the host platform's query service: flat rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.H2DataSets;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        rows.addAll(Query.rows(entityName, selectFields, filters, orderBys, top));
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.objects(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return kd.bos.host.Store.get().find(entityName, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** The flat rows of query(...) as a DataSet: one field per select item (its alias, else its path). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String[]> select = Query.parseSelect(selectFields);
        String[] names = new String[select.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = select.get(i)[1];
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : Query.rows(entityName, selectFields, filters, orderBys, top)) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.getValues().get(names[i]);
            }
            rows.add(values);
        }
        return H2DataSets.of(algoKey, names, null, rows);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Query.rows(entityName, "id", filters, orderBys, -1)) {
            Object id = row.get("id");
            if (!ids.contains(id) && (top < 0 || ids.size() < top)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
