// Stand-in for the sibling costing app's cost-object helper: the cost-object rules (cad_costobjectrule {org, costcenter (0: the whole org), caldimension, enable}) in force for cost centres, and their calc dimensions.
package kd.macc.cad.common.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CostObjectHelper {
    private CostObjectHelper() {
    }

    /** The enabled rule of each cost centre (by its id as text): its own, else the org's; cost centres without one are left out. */
    public static Map<String, DynamicObject> getCostObjectRulesMap(long orgId, List<Long> costCenters) {
        Map<Long, DynamicObject> byCenter = new LinkedHashMap<>();
        QFilter filter = new QFilter("org", "=", orgId).and("enable", "=", Boolean.TRUE);
        for (DynamicObject rule : QueryServiceHelper.query("cad_costobjectrule", "id,costcenter,caldimension", filter.toArray())) {
            byCenter.put(rule.getLong("costcenter"), rule);
        }
        Map<String, DynamicObject> rules = new LinkedHashMap<>();
        for (Long center : costCenters) {
            DynamicObject rule = byCenter.containsKey(center) ? byCenter.get(center) : byCenter.get(0L);
            if (rule != null) {
                rules.put(String.valueOf(center), rule);
            }
        }
        return rules;
    }

    /** The calc dimensions of the cost centres' rules. */
    public static Set<Long> getCalDimensionIds(long orgId, List<Long> costCenters, Map<String, DynamicObject> rules) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Long center : costCenters) {
            DynamicObject rule = rules.get(String.valueOf(center));
            if (rule != null) {
                ids.add(rule.getLong("caldimension"));
            }
        }
        return ids;
    }
}
