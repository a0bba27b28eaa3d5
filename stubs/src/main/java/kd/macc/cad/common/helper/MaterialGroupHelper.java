// Stand-in for the sibling costing app's material classification helper: the materials classified under a grouping standard, read from bd_materialgroupdetail records {material, group, standard}.
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class MaterialGroupHelper {
    private MaterialGroupHelper() {
    }

    /** Fields material and materialgroup: each material classified under the standard, in the groups given (all when none). */
    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection groups, boolean onlyGivenGroups, DynamicObject standard) {
        return QueryServiceHelper.queryDataSet("MaterialGroupHelper", "bd_materialgroupdetail", "material,group materialgroup",
            filters(groups, onlyGivenGroups, standard), null);
    }

    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean onlyGivenGroups, DynamicObject standard) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material", filters(groups, onlyGivenGroups, standard))) {
            ids.add(row.getLong("material"));
        }
        return ids;
    }

    /** The standard's classifications; with groups, those in the groups and (unless onlyGivenGroups) their sub-groups by long number. */
    private static QFilter[] filters(DynamicObjectCollection groups, boolean onlyGivenGroups, DynamicObject standard) {
        QFilter groupFilter = null;
        if (groups != null && !groups.isEmpty()) {
            Set<Object> groupIds = new HashSet<>();
            for (DynamicObject group : groups) {
                groupIds.add(group.getPkValue());
                if (!onlyGivenGroups) {
                    QFilter sub = new QFilter("longnumber", "like", group.getString("longnumber") + "!%");
                    QueryServiceHelper.query("bd_materialgroup", "id", sub.toArray()).forEach(g -> groupIds.add(g.getLong("id")));
                }
            }
            groupFilter = new QFilter("group", "in", groupIds);
        }
        return new QFilter[]{standard == null ? null : new QFilter("standard", "=", standard.getPkValue()), groupFilter};
    }
}
