// Stand-in for the sibling costing app's resource-absorb helper: the org's standard cost type, the resource rates (cad_resourcerate) of cost types, the rate in force for a bill, and the org's cost accounts, periods and currencies.
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.ResourceAbsorbParam;

public final class ResourceAbsorbHelper {
    private ResourceAbsorbHelper() {
    }

    /** The standard cost type (type "0") in use for the accounting org (cal_bd_costtypeorg); with several factories,
     * the one of the production org's storage org. Null when there is none. */
    public static DynamicObject getCostTypeByOrg(long org, long manuOrg) {
        Date now = TimeServiceHelper.now();
        QFilter filter = new QFilter("calorg", "=", org).and("costtype.type", "=", "0").and("bizstatus", "=", "1")
            .and("effectdate", "<=", now).and("invaliddate", ">", now);
        if (manuOrg != 0L && OrgHelper.isOrgEnableMultiFactory(org)) {
            OrgRelationParam param = new OrgRelationParam();
            param.setOrgId(manuOrg);
            param.setFromViewType("04");
            param.setToViewType("05");
            param.setIncludeSelf(true);
            filter.and("storageorgunit", "in", OrgUnitServiceHelper.getBizRelationOrgIds(param));
        }
        return QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costtype.id as costType", filter.toArray());
    }

    /** The audited resource rates of the cost types for the resources, by "costtype_resource", latest effect date first. */
    public static Map<String, List<DynamicObject>> getResourceMap(Set<Long> costTypes, Set<Long> resourceIds) {
        QFilter filter = new QFilter("costtype", "in", costTypes).and("resource", "in", resourceIds).and("status", "=", "C");
        Map<String, List<DynamicObject>> map = new HashMap<>();
        for (DynamicObject rate : BusinessDataServiceHelper.load("cad_resourcerate", "*", filter.toArray(), "effectdate desc")) {
            map.computeIfAbsent(rate.getLong("costtype.id") + "_" + rate.getLong("resource.id"), k -> new java.util.ArrayList<>()).add(rate);
        }
        return map;
    }

    /** The calc rule plan of each cost type (cad_costtype.calcruleplan). */
    public static Map<Long, DynamicObject> getRulePlanByCostTypes(Set<Long> costTypes) {
        Map<Long, DynamicObject> plans = new HashMap<>();
        for (Long costType : costTypes) {
            DynamicObject type = Store.get().find("cad_costtype", costType);
            if (type != null && type.getDynamicObject("calcruleplan") != null) {
                plans.put(costType, type.getDynamicObject("calcruleplan"));
            }
        }
        return plans;
    }

    /** The rate of the bill's resource in force on the bill's price date: the date field the cost type's rule plan
     * names (datefield), the business date without one. Null when no rate is in force. */
    public static DynamicObject getResourceByPriceRule(long costType, DynamicObject bill, Map<String, List<DynamicObject>> resourceMap,
                                                       ResourceAbsorbParam param) {
        List<DynamicObject> rates = resourceMap.get(costType + "_" + bill.getLong("resource.id"));
        DynamicObject plan = param.getCostRulePlan() == null ? null : param.getCostRulePlan().get(costType);
        Date date = plan == null || bill.getDate(plan.getString("datefield")) == null ? bill.getDate("bizdate")
            : bill.getDate(plan.getString("datefield"));
        if (rates == null || date == null) {
            return null;
        }
        for (DynamicObject rate : rates) {
            if ((rate.getDate("effectdate") == null || !rate.getDate("effectdate").after(date))
                && (rate.getDate("expdate") == null || rate.getDate("expdate").after(date))) {
                return rate;
            }
        }
        return null;
    }

    /** Fills the org, its started cost accounts of the app, their current periods (with begin dates) and currencies
     * (the account's policy currency, with its precisions). */
    public static void buildCostAndPeriod(long org, ResourceAbsorbParam param) {
        param.setAccountOrg(org);
        for (DynamicObject account : StartCostHelper.getCostAccounts(org, Boolean.TRUE, "sca")) {
            long costAccount = account.getLong("id");
            param.getCostAccountSet().add(costAccount);
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount);
            if (period != null) {
                param.getCostAccountPeriodMap().put(costAccount, period.getLong("id"));
                param.getPeriodTimeMap().put(period.getLong("id"), period.getDate("begindate"));
            }
            DynamicObject policy = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency currency",
                new QFilter("id", "=", costAccount).toArray());
            if (policy != null && policy.getLong("currency") != 0L) {
                param.getCostActCurrMap().put(costAccount, policy.getLong("currency"));
                param.getCurreyMap().put(policy.getLong("currency"), Store.get().find("bd_currency", policy.getLong("currency")));
            }
        }
    }
}
