/*
 * Runs inside the task framework through execute and afterRun. execute loops over the fixed check
 * items, queries each item's bills outside status C for the period, and records a report row plus
 * detail. It then derives the overall type, saves the check report, counts the passed scope and
 * passes the next-page JSON to finish. The stop check runs only between items, so a stop requested
 * mid-item takes effect at the next item. afterRun releases the lock only for runs that carry
 * calcReportId.
 */
package kd.macc.sca.formplugin.restore;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.algox.wip.CalcMutexHelper;

/**
 * 差异分摊合法性检查任务：每个检查项为一个步骤，检查本期参与分摊的差异单据都已审核。结果写入检查报告
 * （sca_restore_calcreport，报告类型 1，每个检查项一行；未审核单据写入 sca_checkreportdetail，ID 同报告行）。
 * 由向导发起计算时（有计算报告），检查结论记入计算报告第一行；下一页面参数（检查报告ID、不通过与提醒数、
 * 通过检查的成本中心与成本核算对象数）记入计算报告与任务记录；任务结束时释放向导取得的差异分摊互斥锁。
 * 每个检查项开始前读任务记录，已停止（状态 6）时不再检查后续项。
 */
public class RestoreCheckTask extends TaskRunning {

    /**
     * Status value found on a stopped task record; also written as the report type when checking
     * stops early.
     */
    public static final String STATUS_STOP = "6";
    // 检查项：单据、核算组织字段、名称
    private static final String[][] ITEMS = {
        {"sca_purchpricediff", "org", ResManager.loadKDString("采购价差归集单已审核", "RestoreCheckTask_0", "macc-sca-form")},
        {"cal_stdcostdiffbill", "calorg", ResManager.loadKDString("标准成本差异单已审核", "RestoreCheckTask_1", "macc-sca-form")}};

    public RestoreCheckTask(String param) {
        super(param);
    }

    @Override
    protected void execute() {
        Long orgId = paramJs.getLong("org");
        Long acctId = paramJs.getLong("costaccount");
        Long periodId = paramJs.getLong("period");
        DynamicObject checkReport = newCheckReport(RestoreTaskHelper.REPORT, ResManager.loadKDString("差异分摊合法性检查", "RestoreCheckTask_2", "macc-sca-form"));
        // The period's start and end bound bizdate inclusively on both sides.
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
        int noPass = 0;
        boolean stopped = false;
        for (int i = 0; i < ITEMS.length; i++) {
            // Reloads the task record on every pass so an external stop is noticed between items;
            // an item that has already started always runs to the end.
            if (STATUS_STOP.equals(loadRecord().getString("status"))) {
                stopped = true;
                break;
            }
            int step = beginStep(ITEMS[i][2]);
            // Lists bills in any status other than C for this org, cost book and period; a single
            // hit fails the item.
            QFilter filter = new QFilter(ITEMS[i][1], "=", orgId).and("costaccount", "=", acctId)
                .and("bizdate", ">=", dates[0]).and("bizdate", "<=", dates[1]).and("billstatus", "!=", "C");
            DynamicObjectCollection bills = QueryServiceHelper.query(ITEMS[i][0], "billno", filter.toArray(), "billno");
            DynamicObject row = checkReport.getDynamicObjectCollection("entryentity").addNew();
            row.set("item", ITEMS[i][2]);
            row.set("result", bills.isEmpty() ? STATUS_SUCCESS : STATUS_FAIL);
            if (!bills.isEmpty()) {
                noPass++;
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("sca_checkreportdetail");
                // The detail reuses this report row's pk as its own id, which ties each failed
                // item to its bill list.
                detail.set("id", row.getPkValue());
                detail.set("checkreport", checkReport.getPkValue());
                bills.forEach(bill -> detail.getDynamicObjectCollection("entryentity").addNew().set("billno", bill.getString("billno")));
                // Each failed item's detail is saved right away, before the check report itself is
                // saved.
                SaveServiceHelper.save(new DynamicObject[]{detail});
            }
            // Progress is (i+1)*100/(items+1): with 2 items it reports 33 and then 66, leaving the
            // remainder for finish.
            endStep(step, row.getString("result"), (i + 1) * 100 / (ITEMS.length + 1));
        }
        // A stop takes priority over failures: if checking stops after one failed item, the type
        // is still 6.
        String type = stopped ? STATUS_STOP : noPass > 0 ? STATUS_FAIL : STATUS_SUCCESS;
        checkReport.set("type", type);
        checkReport.set("usetime", usedSeconds());
        SaveServiceHelper.save(new DynamicObject[]{checkReport});

        // 通过检查的范围：本期核算结果的成本中心与成本核算对象
        Set<Object> costCenters = new HashSet<>();
        Set<Object> costObjects = new HashSet<>();
        // The scope is counted only when every item passed; on a failure or a stop, both counts
        // stay 0.
        if (STATUS_SUCCESS.equals(type)) {
            QFilter scope = new QFilter("org", "=", orgId).and("costaccount", "=", acctId).and("period", "=", periodId);
            for (DynamicObject result : QueryServiceHelper.query("sca_calcresult", "costcenter,costobject", scope.toArray())) {
                // The sets drop duplicates, so the counts are of distinct cost centers and cost
                // objects across the result rows.
                costCenters.add(result.get("costcenter"));
                costObjects.add(result.get("costobject"));
            }
        }
        JSONObject next = new JSONObject();
        next.put("checkResultId", checkReport.getPkValue());
        next.put("checkNoPassCount", noPass);
        // The reminder count and the failed cost-center count are always 0 in this task.
        next.put("checkRemaindCount", 0);
        next.put("failCcCount", 0);
        next.put("successCcCount", costCenters.size());
        next.put("successCoCount", costObjects.size());
        Long calcReportId = paramJs.getLong("calcReportId");
        // Without calcReportId, only the check report and the task record are written.
        if (calcReportId != null) {
            DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, RestoreTaskHelper.REPORT);
            // The conclusion is appended as a new row after any rows the calc report already has,
            // and the report's type and time are overwritten.
            DynamicObject row = calcReport.getDynamicObjectCollection("entryentity").addNew();
            row.set("item", ResManager.loadKDString("合法性检查", "RestoreCheckTask_3", "macc-sca-form"));
            row.set("result", type);
            calcReport.set("type", type);
            calcReport.set("usetime", usedSeconds());
            calcReport.set("nextpagepara", next.toJSONString());
            SaveServiceHelper.save(new DynamicObject[]{calcReport});
        }
        // finish receives the same JSON that is stored in nextpagepara, so the task record and the
        // calc report agree.
        finish(type, next.toJSONString());
    }

    @Override
    protected void afterRun() {
        // Uses the same calcReportId test as execute, so only those runs release the diffcalc lock
        // for this cost book.
        if (paramJs.get("calcReportId") != null) {
            CalcMutexHelper.releaseMuteFromSet("diffcalc", false, paramJs.getString("costaccount"), null);
        }
    }
}
