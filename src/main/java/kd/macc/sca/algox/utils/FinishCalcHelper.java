/*
 * Works out which audited cost objects of an accounting organization fall in a period's
 * calculation scope. One scope query reads cost objects, narrowed by the cost centers and
 * manufacturing organizations in the arguments. Both public methods start from that scope and from
 * the period's start and end dates. getWipCostObject compares planned output up to the period end
 * with completed output booked before the period start. getFinishedCostObject keeps the objects
 * that have completion rows booked inside the period. Both return an empty set when the period
 * dates cannot be resolved.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 计算范围：期末在产的成本核算对象、本期完工的成本核算对象
 */
public final class FinishCalcHelper {

    private FinishCalcHelper() {
    }

    /**
     * 核算组织下已审核的成本核算对象，按所选成本中心、生产组织收窄（未选则不限）。
     */
    private static Set<Long> getScopeCostObject(CalcDataArgs args) {
        // Status "C" is the audited state named in the method comment.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("billstatus", "=", "C");
        List<Long> costCenterIds = args.getCostCenterIds();
        // A null or empty selection adds no condition, so every audited cost object of the
        // organization is in scope.
        if (costCenterIds != null && !costCenterIds.isEmpty()) {
            filter.and("costcenter", "in", costCenterIds);
        }
        if (args.getManuOrgIds() != null && !args.getManuOrgIds().isEmpty()) {
            filter.and("manuorg", "in", args.getManuOrgIds());
        }
        Set<Long> ids = new HashSet<>();
        // Collecting into a set means a cost object returned twice is counted once.
        QueryServiceHelper.query("cad_costobject", "id", filter.toArray()).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    private static Date[] getPeriodDates(CalcDataArgs args) {
        // periodId is held as Object, so it is turned into a long through its string form and must
        // print as a plain number.
        return PeriodHelper.getPeriodStartAndEndTime(Long.valueOf(String.valueOf(args.getPeriodId())));
    }

    /**
     * 期末在产：截至期末有已审核计划产量，且期初前累计完工入库未达计划产量的成本核算对象。
     * 例如计划 100、上期已完工 100 的对象不在范围内；计划 100、上期完工 60 的在范围内。
     */
    public static Set<Long> getWipCostObject(CalcDataArgs args) {
        Date[] dates = getPeriodDates(args);
        Set<Long> result = new HashSet<>();
        // Without period dates neither cut-off can be built, so no cost object is in WIP.
        if (dates == null) {
            return result;
        }
        QFilter planFilter = new QFilter("accountorg", "=", args.getOrgId());
        planFilter.and("billstatus", "=", "C");
        planFilter.and("costobject", "in", getScopeCostObject(args));
        // dates[1] is the period end: plans dated on or before the last day of the period count.
        planFilter.and("bizdate", "<=", dates[1]);
        Map<Long, BigDecimal> planned = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_plannedoutputbill", "costobject,qty", planFilter.toArray())) {
            // One cost object can have several plan bills, so their quantities are summed, e.g. 60
            // and 40 give 100.
            planned.merge(row.getLong("costobject"), row.getBigDecimal("qty"), BigDecimal::add);
        }
        QFilter factFilter = new QFilter("org", "=", args.getOrgId());
        factFilter.and("billstatus", "=", "C");
        // Only objects that have a plan are queried, because an object without a plan can never be
        // WIP.
        factFilter.and("entryentity.costobject", "in", planned.keySet());
        // dates[0] is the period start and the comparison is strict, so completions in the current
        // period do not reduce the planned quantity.
        factFilter.and("bookdate", "<", dates[0]);
        Map<Long, BigDecimal> completed = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_factnedoutputbill", "entryentity.costobject costobject,entryentity.qty qty", factFilter.toArray())) {
            completed.merge(row.getLong("costobject"), row.getBigDecimal("qty"), BigDecimal::add);
        }
        planned.forEach((costObject, qty) -> {
            // An object with no completion counts as zero. With plan 100 and completion 60, 60 <
            // 100 puts it in WIP. With completion 100 the compare gives 0 and it is left out.
            if (completed.getOrDefault(costObject, BigDecimal.ZERO).compareTo(qty) < 0) {
                result.add(costObject);
            }
        });
        return result;
    }

    /**
     * 本期完工：核算期间内有已审核完工入库的成本核算对象。
     */
    public static Set<Long> getFinishedCostObject(CalcDataArgs args) {
        Date[] dates = getPeriodDates(args);
        Set<Long> result = new HashSet<>();
        if (dates == null) {
            return result;
        }
        QFilter factFilter = new QFilter("org", "=", args.getOrgId());
        factFilter.and("billstatus", "=", "C");
        factFilter.and("entryentity.costobject", "in", getScopeCostObject(args));
        // Both bounds are inclusive, so bills booked on the first or last day of the period count
        // as finished this period.
        factFilter.and("bookdate", ">=", dates[0]);
        factFilter.and("bookdate", "<=", dates[1]);
        QueryServiceHelper.query("cad_factnedoutputbill", "entryentity.costobject costobject", factFilter.toArray())
            .forEach(row -> result.add(row.getLong("costobject")));
        return result;
    }
}
