// Stand-in for the sibling costing app's cost-centre helper: the filter on bos_costcenter for an accounting org and, when it runs several factories, its production orgs.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class CostCenterHelper {
    private CostCenterHelper() {
    }

    /** Cost centres of the org; with several factories, those of the given production orgs (none given: the user's). */
    public static QFilter getCostCenterByMultFactoryForList(Long orgId, List<Long> manuOrgIds, String appId, String entityId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
            List<Long> manuOrgs = manuOrgIds == null || manuOrgIds.isEmpty()
                ? ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId, appId) : new ArrayList<>(manuOrgIds);
            filter.and("manuorg", "in", manuOrgs);
        }
        return filter;
    }

    public static QFilter getCostCenterByMultFactory(Long orgId, List<Long> manuOrgIds, String appId) {
        return getCostCenterByMultFactoryForList(orgId, manuOrgIds, appId, null);
    }
}
