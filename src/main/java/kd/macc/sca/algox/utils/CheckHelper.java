/*
 * Runs legality checks for cost calculations. doCheck runs a whole scheme at once, while CheckTask
 * runs it item by item. Both follow getCheckConfig, then newReport, then getCheckItems, then
 * runItem for each item. runItem calls check, which chooses a query by item ID and returns failing
 * rows as sca_checkdetail objects. An empty result records a pass. Otherwise the row becomes an
 * error or a warning by level, and the details are saved under the row's ID. getCheckResult later
 * reads a saved report for error rows. getScopeCostCenters merges the cost-center sources that the
 * checks use.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.sca.algox.constants.WipCalcCheck;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 成本计算合法性检查：按检查方案（sca_checkconfig）的检查项，在计算范围上检查，
 * 结果写入检查报告（sca_calcreport，每个检查项一行）与不通过明细（sca_checkdetail，ID 同报告行）。
 */
public final class CheckHelper {

    // 报告行与任务步骤的状态：执行中、不通过、通过、提醒
    public static final String STATUS_RUNNING = "2";
    public static final String STATUS_ERROR = "3";
    public static final String STATUS_PASS = "4";
    public static final String STATUS_WARN = "7";
    // 检查项的控制级别：禁止计算
    private static final String LEVEL_FORBID = "1";

    private CheckHelper() {
    }

    /**
     * 按检查参数执行检查方案的全部检查项，返回检查报告ID。
     */
    public static Long doCheck(String checkParam) {
        CalcDataArgs args = JSON.parseObject(checkParam, CalcDataArgs.class);
        DynamicObject config = getCheckConfig(args, null);
        DynamicObject report = newReport(args, config);
        for (DynamicObject item : getCheckItems(config)) {
            runItem(report, item, args);
        }
        // Each item's details were already saved inside runItem; the header with all its rows is
        // saved once here, with type set to pass.
        report.set("type", STATUS_PASS);
        SaveServiceHelper.save(new DynamicObject[]{report});
        return report.getLong("id");
    }

    /**
     * 所列检查项在检查报告中都没有“不通过”时为 true（提醒不影响计算）。
     */
    public static boolean getCheckResult(Long checkResultId, Long[] checkItemIds) {
        QFilter filter = new QFilter("id", "=", checkResultId);
        filter.and("entryentity.checkitem", "in", checkItemIds);
        filter.and("entryentity.dtstatus", "=", STATUS_ERROR);
        // The result is true only when no report row matches the report ID, one of the items and
        // the error status. Warn rows never match, so reminders leave the result true.
        return QueryServiceHelper.query("sca_calcreport", "entryentity.checkitem,entryentity.dtstatus", filter.toArray()).isEmpty();
    }

    /**
     * 参数指定的检查方案；未指定时取该计算类型（1 期末成本计算，2 完工结算）的检查方案。
     */
    public static DynamicObject getCheckConfig(CalcDataArgs args, String calcType) {
        // An explicit scheme ID takes precedence, and calcType is then ignored.
        if (args.getCheckConfigId() != null) {
            return BusinessDataServiceHelper.loadSingle(args.getCheckConfigId(), "sca_checkconfig");
        }
        // With no scheme of that type the result can be null. getCheckItems and newReport both
        // accept null, giving no items and report type "1".
        return BusinessDataServiceHelper.loadSingle("sca_checkconfig", "id",
            new QFilter[]{new QFilter("type", "=", calcType == null ? "1" : calcType)});
    }

    /** 检查方案中启用的检查项行。 */
    public static List<DynamicObject> getCheckItems(DynamicObject config) {
        List<DynamicObject> items = new ArrayList<>();
        if (config != null) {
            for (DynamicObject entry : config.getDynamicObjectCollection("entryentity")) {
                // Disabled rows are skipped, and the scheme's row order is kept.
                if (entry.getBoolean("enable")) {
                    items.add(entry);
                }
            }
        }
        return items;
    }

    /** 检查报告表头；报告名称含“合法性检查”，报告页面据此按检查报告展示。 */
    public static DynamicObject newReport(CalcDataArgs args, DynamicObject config) {
        // A null scheme counts as type "1". Only type "2" gets the finished-product title; every
        // other type gets the period-end title.
        String calcType = config == null ? "1" : config.getString("type");
        String title = "2".equals(calcType) ? ResManager.loadKDString("完工产品结算", "CheckHelper_0", "macc-sca-algox")
            : ResManager.loadKDString("期末成本计算", "CheckHelper_1", "macc-sca-algox");
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_calcreport");
        // The caller's checkReportId becomes the report ID when given, so the caller can refer to
        // the report before it is saved.
        report.set("id", args.getCheckReportId() != null ? toLong(args.getCheckReportId()) : ID.genLongId());
        report.set("taskname", title + ResManager.loadKDString("合法性检查", "CheckHelper_2", "macc-sca-algox"));
        report.set("reporttype", calcType);
        report.set("accountorg", toLong(args.getOrgId()));
        report.set("costaccount", toLong(args.getCostAcctId()));
        report.set("period", toLong(args.getPeriodId()));
        // The header starts as running; both callers overwrite the type before saving.
        report.set("type", STATUS_RUNNING);
        report.set("calcdate", new Date());
        report.set("usetime", 0L);
        report.getDynamicObjectCollection("entryentity");
        return report;
    }

    /**
     * 执行一个检查项：在报告中加一行，保存其不通过明细。返回禁止级不通过所涉及的成本中心
     * （提醒级或通过时为空）。
     */
    public static Set<Long> runItem(DynamicObject report, DynamicObject configItem, CalcDataArgs args) {
        DynamicObject item = configItem.getDynamicObject("checkitem");
        List<DynamicObject> details = check(item.getLong("id"), args);
        // The level comes from the scheme's row, not from the check item itself.
        boolean forbid = LEVEL_FORBID.equals(configItem.getString("checklevel"));
        DynamicObject row = report.getDynamicObjectCollection("entryentity").addNew();
        row.set("checkitem", item.getLong("id"));
        row.set("detailstep", item.getString("name"));
        row.set("checklevel", configItem.getString("checklevel"));
        Set<Long> failCostCenters = new HashSet<>();
        // A pass leaves errLog empty, saves no detail and returns an empty set.
        if (details.isEmpty()) {
            row.set("dtstatus", STATUS_PASS);
            row.set("errLog", "");
            return failCostCenters;
        }
        row.set("dtstatus", forbid ? STATUS_ERROR : STATUS_WARN);
        // Three failing rows give the message "3 条数据未通过检查。".
        row.set("errLog", String.format(ResManager.loadKDString("%s 条数据未通过检查。", "CheckHelper_3", "macc-sca-algox"), details.size()));
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("sca_checkdetail");
        // The detail shares the report row's ID, which is how a row finds its failing data.
        detail.set("id", row.getLong("id"));
        detail.set("checkreport", report.getLong("id"));
        detail.set("checkitem", item.getLong("id"));
        DynamicObjectCollection rows = detail.getDynamicObjectCollection("entryentity");
        for (DynamicObject d : details) {
            rows.add(d);
            // Only forbid-level failures add cost centers, and rows whose costcenter reads 0 are
            // left out.
            if (forbid && d.getLong("costcenter") != 0L) {
                failCostCenters.add(d.getLong("costcenter"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{detail});
        return failCostCenters;
    }

    /** 计算范围的成本中心：范围内成本核算对象所属的成本中心，未给出时取所选成本中心。 */
    public static Set<Long> getScopeCostCenters(CalcDataArgs args) {
        // The result is the union of the entry cost centers and the keys of ccAndCoInfos, which
        // are converted from text. The selected cost centers are used only when both sources are
        // empty. For example, entries {1} and keys {"2"} give {1, 2}; both empty with selection
        // {5} gives {5}.
        Set<Long> ids = new HashSet<>(args.getEntryCostCenterIds());
        args.getCcAndCoInfos().keySet().forEach(cc -> ids.add(Long.valueOf(cc)));
        if (ids.isEmpty() && args.getCostCenterIds() != null) {
            ids.addAll(args.getCostCenterIds());
        }
        return ids;
    }

    private static List<DynamicObject> check(long itemId, CalcDataArgs args) {
        // Explicit dates are used only when both start and end are present; otherwise the period's
        // bounds are used. period[0] is the start and period[1] the end.
        Date[] period = args.getStartDate() != null && args.getEndDate() != null ? new Date[]{args.getStartDate(), args.getEndDate()}
            : PeriodHelper.getPeriodStartAndEndTime(toLong(args.getPeriodId()));
        Set<Long> costCenters = getScopeCostCenters(args);
        Set<Object> costObjects = args.getCostObjects();
        List<DynamicObject> details = new ArrayList<>();
        // Each branch compares the item ID with one constant. An ID matching none of them leaves
        // details empty, so runItem records a pass.
        if (itemId == WipCalcCheck.PLANNEDOUTPUTBILLAUDIT) {
            // Planned output bills have no lower date bound; every bill dated up to the period end
            // is checked.
            QFilter f = new QFilter("accountorg", "=", args.getOrgId()).and("costobject", "in", costObjects).and("bizdate", "<=", period[1]);
            unaudited("cad_plannedoutputbill", f, "billno,costobject.costcenter costcenter,costobject", details);
        } else if (itemId == WipCalcCheck.FACTNEDOUTPUTBILLAUDIT) {
            // Completion bills are limited to the period at both ends by bookdate.
            QFilter f = new QFilter("org", "=", args.getOrgId()).and("entryentity.costobject", "in", costObjects)
                .and("bookdate", ">=", period[0]).and("bookdate", "<=", period[1]);
            unaudited("cad_factnedoutputbill", f, "billno,costcenter,entryentity.costobject costobject", details);
        } else if (itemId == WipCalcCheck.MATUSECOLLECTAUDIT) {
            unaudited("sca_matusecollect", collectFilter(args, costCenters, period), "billno,costcenter", details);
        } else if (itemId == WipCalcCheck.RESOURCEUSEBILLAUDIT) {
            unaudited("sca_resourceuse", collectFilter(args, costCenters, period), "billno,costcenter", details);
        } else if (itemId == WipCalcCheck.MFGFEEBILLAUDIT) {
            unaudited("sca_mfgfeebill", collectFilter(args, costCenters, period), "billno,costcenter", details);
        } else if (itemId == WipCalcCheck.MATALLOCSTD) {
            // Material allocation standards count when audited (C) for the org, with no date
            // bound. Their cost centers come from the allocentry rows.
            QFilter f = new QFilter("org", "=", args.getOrgId()).and("billstatus", "=", "C");
            withoutStandard(costCenters, QueryServiceHelper.query("sca_proallocstd", "allocentry.costcenter costcenter", f.toArray()), details);
        } else if (itemId == WipCalcCheck.MFGFEEALLOCSTD) {
            // Overhead allocation standards count only when audited and effective by the period
            // end.
            QFilter f = new QFilter("org", "=", args.getOrgId()).and("billstatus", "=", "C").and("effectdate", "<=", period[1]);
            withoutStandard(costCenters, QueryServiceHelper.query("sca_mfgfeeallocstdnew", "costcenter", f.toArray()), details);
        } else if (itemId == WipCalcCheck.PLANNEDOUTPUTBILLMAT) {
            QFilter f = new QFilter("accountorg", "=", args.getOrgId()).and("billstatus", "=", "C")
                .and("costobject", "in", costObjects).and("bizdate", "<=", period[1]);
            Set<Long> matched = new HashSet<>();
            for (DynamicObject bill : QueryServiceHelper.query("cad_plannedoutputbill", "costobject,material,costobject.material comaterial", f.toArray())) {
                // A planned output bill for material 100 whose cost object's material is also 100
                // marks that cost object as matched.
                if (bill.getLong("material") == bill.getLong("comaterial")) {
                    matched.add(bill.getLong("costobject"));
                }
            }
            // Every scope cost object without a matched bill yields one detail, carrying its cost
            // center.
            QFilter coFilter = new QFilter("id", "in", costObjects).and("id", "not in", matched);
            for (DynamicObject co : QueryServiceHelper.query("cad_costobject", "id costobject,costcenter", coFilter.toArray())) {
                details.add(detail(co, ResManager.loadKDString("无同物料的已审核计划产量。", "CheckHelper_4", "macc-sca-algox")));
            }
        } else if (itemId == WipCalcCheck.RESOURCEUSEPRICE) {
            Set<Long> priced = new HashSet<>();
            // Resource rates are queried without a filter, so a rate for a resource counts
            // regardless of org or date.
            QueryServiceHelper.query("cad_resourcerate", "resource", null).forEach(r -> priced.add(r.getLong("resource")));
            // Each returned resource-use row whose resource has no rate becomes one detail.
            QFilter f = collectFilter(args, costCenters, period).and("entryentity.resource", "not in", priced);
            for (DynamicObject bill : QueryServiceHelper.query("sca_resourceuse", "billno,costcenter,entryentity.resource resource", f.toArray())) {
                details.add(detail(bill, ResManager.loadKDString("耗用资源没有资源费率。", "CheckHelper_5", "macc-sca-algox")));
            }
        }
        return details;
    }

    /** 归集类单据（材料耗用、资源耗用、制造费用）：核算组织、范围内成本中心、业务日期在期间内。 */
    private static QFilter collectFilter(CalcDataArgs args, Set<Long> costCenters, Date[] period) {
        // Both date bounds are inclusive, and only cost centers in scope are checked.
        return new QFilter("org", "=", args.getOrgId()).and("costcenter", "in", costCenters)
            .and("bizdate", ">=", period[0]).and("bizdate", "<=", period[1]);
    }

    private static void unaudited(String entity, QFilter filter, String selects, List<DynamicObject> details) {
        // The status condition is added to the filter passed in; every caller passes a newly built
        // filter.
        filter.and("billstatus", "!=", "C");
        for (DynamicObject bill : QueryServiceHelper.query(entity, selects, filter.toArray())) {
            details.add(detail(bill, ResManager.loadKDString("单据未审核。", "CheckHelper_6", "macc-sca-algox")));
        }
    }

    /**
     * A scope cost center named by no standard gets a detail holding only the cost center and a
     * description.
     */
    private static void withoutStandard(Set<Long> costCenters, List<DynamicObject> standards, List<DynamicObject> details) {
        Set<Long> covered = new HashSet<>();
        standards.forEach(s -> covered.add(s.getLong("costcenter")));
        for (Long costCenter : costCenters) {
            if (!covered.contains(costCenter)) {
                DynamicObject d = BusinessDataServiceHelper.newDynamicObject("sca_checkdetail");
                d.set("costcenter", costCenter);
                d.set("description", ResManager.loadKDString("成本中心没有已审核的分配标准。", "CheckHelper_7", "macc-sca-algox"));
                details.add(d);
            }
        }
    }

    /**
     * Query aliases such as "costobject.costcenter costcenter" make the source rows expose these
     * exact names.
     */
    private static DynamicObject detail(DynamicObject source, String description) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("sca_checkdetail");
        d.set("billno", source.get("billno"));
        d.set("costcenter", source.get("costcenter"));
        d.set("costobject", source.get("costobject"));
        d.set("description", description);
        return d;
    }

    public static Long toLong(Object id) {
        // The value goes through its string form, so Long, Integer and numeric text all convert:
        // "42" gives 42L, and null gives null.
        return id == null ? null : Long.valueOf(String.valueOf(id));
    }
}
