// Stand-in for the sibling costing app's collection-config service: the enabled collection configs (cad_collconfig {org, costcenter, caldimension, billentity, appnum, enable}) of an org for a bill.
package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CommonCollConfigService {
    private CommonCollConfigService() {
    }

    /** The org's configs for the bill entity and app on the given calc dimensions; a cost centre given (not null) narrows them to it. */
    public static List<DynamicObject> getCollConfigs(Long orgId, Long costCenterId, Set<Long> calDimensionIds, String billEntity, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId).and("caldimension", "in", calDimensionIds).and("billentity", "=", billEntity)
            .and("appnum", "=", appNum).and("enable", "=", Boolean.TRUE);
        if (costCenterId != null) {
            filter.and("costcenter", "=", costCenterId);
        }
        return new ArrayList<>(QueryServiceHelper.query("cad_collconfig", "id,org,costcenter,caldimension", filter.toArray()));
    }
}
