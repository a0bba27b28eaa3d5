/*
 * Creates pending standard-cost roll-up log rows for sales-order entries. addSalOrderStdCalcLog
 * reads the order entries, skips entries with no track number or whose track number already has a
 * log, and maps each entry's production org to an accounting org. It then writes one log per row
 * returned by getCostTypes. getCostTypes picks the cost types valid now, using the storage org
 * when multi-factory is enabled; getRelationOrgs resolves both org mappings. All new logs are
 * saved together in one call at the end.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;

/**
 * 销售订单标准成本卷算日志（sca_salorderstdcalclog）
 */
public class StandCostCalcHelper {

    /**
     * This one entity is read for existing track numbers and also written with the new logs.
     */
    private static final String LOG_ENTITY = "sca_salorderstdcalclog";

    /**
     * 为销售订单中有跟踪号、且跟踪号尚无日志的分录生成未执行的卷算日志：分录的生产组织对应的核算组织下，
     * 每个适用的成本类型（及其属性为 1 的分录成本类型作目标成本类型）各一条。
     */
    public static void addSalOrderStdCalcLog(List<Long> salOrderIds, List<Long> salOrderEntryIds) {
        QFilter filter = new QFilter("id", "in", salOrderIds);
        // The query returns one row per order entry, so header fields such as billno and auditdate
        // repeat on every entry row of the same order.
        DynamicObjectCollection entries = QueryServiceHelper.query("sm_salorder", "billno,auditdate,billtype,billentry.id as entryid,"
                + "billentry.seq as seq,billentry.material as material,billentry.auxpty as auxpty,billentry.configuredcode as configuredcode,"
                + "billentry.tracknumber as tracknumber,billentry.proorg as proorg", new QFilter[]{filter});
        Set<Long> loggedTrackNums = new HashSet<>();
        // Loads the track number of every existing log with no filter, so an entry is skipped if
        // any log anywhere already uses its track number.
        QueryServiceHelper.query(LOG_ENTITY, "tracknumber", null).forEach(log -> loggedTrackNums.add(log.getLong("tracknumber")));
        Date now = TimeServiceHelper.now();
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject entry : entries) {
            long trackNum = entry.getLong("tracknumber");
            // The set is not updated inside this loop, so entries in this batch that share one new
            // track number each get their own logs.
            if (CadEmptyUtils.isEmpty(trackNum) || loggedTrackNums.contains(trackNum)) {
                continue;
            }
            long manuOrg = entry.getLong("proorg");
            // Maps the production org through the business relation from view type 10 to 04,
            // including the org itself; only the first result is used as the accounting org.
            List<Long> accountOrgs = getRelationOrgs(manuOrg, "10", "04");
            // An entry whose production org has no related accounting org gets no log and is left
            // out silently.
            if (accountOrgs.isEmpty()) {
                continue;
            }
            long org = accountOrgs.get(0);
            // If no cost type qualifies, the entry gets no log; its track number stays unlogged,
            // so a later call can add it.
            for (DynamicObject costType : getCostTypes(org, manuOrg)) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
                log.set("org", org);
                log.set("manuorg", manuOrg);
                // Each row from getCostTypes pairs one cost type with one of its entry cost types,
                // so a cost type with two qualifying entries gives two logs that differ only in
                // targetcosttype.
                log.set("costtype", costType.getLong("id"));
                log.set("targetcosttype", costType.getLong("costtype"));
                log.set("syncdate", now);
                log.set("salorderno", entry.getString("billno"));
                log.set("salorderseq", entry.getInt("seq"));
                log.set("salorderentryid", entry.getLong("entryid"));
                log.set("material", entry.getLong("material"));
                log.set("auxpty", entry.getLong("auxpty"));
                log.set("configuredcode", entry.getLong("configuredcode"));
                log.set("tracknumber", trackNum);
                log.set("salorderaudittime", entry.getDate("auditdate"));
                log.set("billtype", entry.getLong("billtype"));
                log.set("srcbill", "sm_salorder");
                log.set("operationtype", "1");
                // New logs start as not executed, with zero attempts and the current user as
                // operator.
                log.set("status", AutoCalcStatusEnum.NOT_EXECUTE.getValue());
                log.set("trytimes", 0);
                log.set("operator", RequestContext.get().getCurrUserId());
                log.set("operdate", now);
                logs.add(log);
            }
        }
        // Skips the save call when no entry qualified.
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 核算组织（启用多工厂时按生产组织对应的存货组织）当前生效的成本类型组织中，类型为 0 的成本类型；
     * 取其中已启用、分录成本类型属性为 1 的，每个分录一行（id，costtype 为分录成本类型）。
     */
    private static DynamicObjectCollection getCostTypes(long org, long manuOrg) {
        // The time is read again here, so the validity window is checked at lookup time and not
        // against the caller's syncdate.
        Date now = TimeServiceHelper.now();
        // Keeps cost-type org rows whose cost type has type 0 and business status 1, and whose
        // window satisfies effectdate <= now < invaliddate.
        QFilter filter = new QFilter("costtype.type", "=", "0").and("bizstatus", "=", "1")
                .and("effectdate", "<=", now).and("invaliddate", ">", now);
        // Multi-factory orgs filter by the storage org related to the production org (view 04 to
        // 05); other orgs filter by the accounting org itself.
        if (OrgHelper.isOrgEnableMultiFactory(org)) {
            List<Long> storageOrgs = getRelationOrgs(manuOrg, "04", "05");
            // Only the first related storage org is used; when there is none, the filter compares
            // against 0L.
            filter.and("storageorgunit", "=", storageOrgs.isEmpty() ? Long.valueOf(0L) : storageOrgs.get(0));
        } else {
            filter.and("calorg", "=", org);
        }
        // The set removes duplicate cost-type ids that come from several org rows.
        Set<Long> costTypeIds = new HashSet<>();
        QueryServiceHelper.query("cal_bd_costtypeorg", "costtype.id as costType", new QFilter[]{filter})
                .forEach(row -> costTypeIds.add(row.getLong("costType")));
        // Filtering on the entry attribute makes each returned row a cost-type and entry pair, not
        // a whole cost type.
        QFilter costTypeFilter = new QFilter("id", "in", costTypeIds).and("enable", "=", "1")
                .and("costtypeentry.costtypeattr", "=", "1");
        return QueryServiceHelper.query("cad_costtype", "id,costtypeentry.costtype.id as costtype", new QFilter[]{costTypeFilter});
    }

    /**
     * Returns the business-relation org ids from one view type to another for orgId, with orgId
     * itself included when it qualifies.
     */
    private static List<Long> getRelationOrgs(long orgId, String fromViewType, String toViewType) {
        OrgRelationParam param = new OrgRelationParam();
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        param.setOrgId(orgId);
        param.setIncludeSelf(true);
        return OrgUnitServiceHelper.getBizRelationOrgIds(param);
    }
}
