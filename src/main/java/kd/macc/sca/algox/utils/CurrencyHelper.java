/*
 * Looks up the currency of the calculation policy linked to a cost account with a single-row
 * query, and returns null when no account matches or its policy has no currency.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 币别：成本账簿的核算政策所用本位币
 */
public final class CurrencyHelper {

    private CurrencyHelper() {
    }

    /**
     * 成本账簿（cal_bd_costaccount）的核算政策（cal_bd_calpolicy）的币别；账簿或政策不存在时为 null。
     */
    public static Long getCurrencyByCostAccountId(Long costAccountId) {
        DynamicObject policy = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency currency",
            new QFilter[]{new QFilter("id", "=", costAccountId)});
        // The null check on get() comes first, so a missing account row or empty currency returns
        // null and never reaches getLong.
        return policy == null || policy.get("currency") == null ? null : policy.getLong("currency");
    }
}
