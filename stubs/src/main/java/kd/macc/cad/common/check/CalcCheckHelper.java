// Stand-in for the sibling costing app's calc-check helper: the production orgs a reconciliation report opened from a calc report covers.
package kd.macc.cad.common.check;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.macc.cad.common.helper.OrgHelper;

public final class CalcCheckHelper {
    private CalcCheckHelper() {
    }

    /**
     * With several factories, the report's production orgs (its multi-select "manuorg"); otherwise, or when the
     * report names none, the production orgs that the entity's records of the org use.
     */
    public static Set<Long> getManuOrgIdsByEntity(IDataModel model, Long orgId, String entityId, Boolean isMulFactory, String appNum) {
        Set<Long> ids = new LinkedHashSet<>();
        Object manuOrgs = model.getValue("manuorg");
        if (Boolean.TRUE.equals(isMulFactory) && manuOrgs instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) manuOrgs) {
                ids.add(row.getLong("fbasedataid.id"));
            }
        }
        if (ids.isEmpty()) {
            ids.addAll(OrgHelper.getProOrgsByOrgEntity(orgId, entityId, appNum));
        }
        return ids;
    }
}
