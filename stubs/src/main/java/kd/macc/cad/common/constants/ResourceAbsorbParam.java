// Stand-in for the sibling costing app's resource-absorb parameter: the org, its cost accounts with their current periods and currencies, and the cost types' rule plans.
package kd.macc.cad.common.constants;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ResourceAbsorbParam {
    private Long accountOrg;
    private final Set<Long> costAccountSet = new LinkedHashSet<>();
    private final Map<Long, Long> costAccountPeriodMap = new HashMap<>();
    private final Map<Long, Date> periodTimeMap = new HashMap<>();
    private final Map<Long, Long> costActCurrMap = new HashMap<>();
    private final Map<Long, DynamicObject> curreyMap = new HashMap<>();
    private Map<Long, DynamicObject> costRulePlan = new HashMap<>();

    public Long getAccountOrg() {
        return accountOrg;
    }

    public void setAccountOrg(Long accountOrg) {
        this.accountOrg = accountOrg;
    }

    public Set<Long> getCostAccountSet() {
        return costAccountSet;
    }

    /** Cost account -> its current period. */
    public Map<Long, Long> getCostAccountPeriodMap() {
        return costAccountPeriodMap;
    }

    /** Period -> its begin date. */
    public Map<Long, Date> getPeriodTimeMap() {
        return periodTimeMap;
    }

    /** Cost account -> its currency. */
    public Map<Long, Long> getCostActCurrMap() {
        return costActCurrMap;
    }

    /** Currency -> the currency record (priceprecision, amtprecision). */
    public Map<Long, DynamicObject> getCurreyMap() {
        return curreyMap;
    }

    /** Cost type -> its calc rule plan. */
    public Map<Long, DynamicObject> getCostRulePlan() {
        return costRulePlan;
    }

    public void setCostRulePlan(Map<Long, DynamicObject> costRulePlan) {
        this.costRulePlan = costRulePlan;
    }
}
