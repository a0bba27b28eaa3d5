/*
 * Looks up in cad_sysparam the single costing-parameter row for an org, cost book and app on the
 * costing tab page, and returns only its restore dimension field.
 */
package kd.macc.sca.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本还原公共方法
 */
public class CostReductHelper {

    /**
     * 成本参数-成本核算参数中该组织、成本账簿的实际成本还原计算维度；没有维护时返回 null
     */
    public static DynamicObject getCostParam(Long orgId, Long costAccountId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("tab", "=", "costaccounttabpage");
        filter.and("appnum", "=", appNum);
        // Rows whose restoredimension is empty are excluded here, so such a row counts as not
        // maintained rather than being returned with an empty value.
        filter.and(QFilter.isNotNull("restoredimension"));
        return QueryServiceHelper.queryOne("cad_sysparam", "restoredimension", filter.toArray());
    }
}
