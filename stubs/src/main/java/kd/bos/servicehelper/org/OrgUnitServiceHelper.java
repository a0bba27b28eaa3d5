// Stand-in for the host platform's org service. Org duties are stored data: a bos_org record lists its
// function codes under "functions"; relations between orgs are bos_org_biz records
// {org, fromviewtype, toorg, toviewtype}.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.org.model.OrgRelationParam;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    private static boolean hasFunction(DynamicObject org, String function) {
        Object functions = org == null ? null : org.get("functions");
        return functions instanceof Collection && Values.in(function, functions)
            || functions instanceof String && ((String) functions).contains(function);
    }

    public static boolean checkOrgFunction(Long orgId, String function) {
        return orgId != null && hasFunction(Store.get().find("bos_org", orgId), function);
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String function) {
        List<Long> out = new ArrayList<>();
        for (Long id : orgIds) {
            if (checkOrgFunction(id, function)) {
                out.add(id);
            }
        }
        return out;
    }

    public static List<Long> getAllOrg(String function) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject org : Store.get().all("bos_org")) {
            if (hasFunction(org, function)) {
                out.add(org.getLong("id"));
            }
        }
        return out;
    }

    /** The orgs related to the org, as the relation gives them; with includeSelf the org itself after them. */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject rel : Store.get().all("bos_org_biz")) {
            if (rel.getLong("org") == param.getOrgId() && Values.same(rel.get("fromviewtype"), param.getFromViewType())
                && Values.same(rel.get("toviewtype"), param.getToViewType()) && !out.contains(rel.getLong("toorg"))) {
                out.add(rel.getLong("toorg"));
            }
        }
        if (param.isIncludeSelf() && !out.contains(param.getOrgId())) {
            out.add(param.getOrgId());
        }
        return out;
    }
}
