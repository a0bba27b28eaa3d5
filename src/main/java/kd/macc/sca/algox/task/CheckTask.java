/*
 * Runs a check scheme step by step as a background task. The same parameter JSON is parsed both
 * into paramJs and into CalcDataArgs. execute reads calctype from the task record, picks the
 * scheme and builds the report through CheckHelper. It runs each enabled item, reads the status of
 * the row that item added, and counts failures and reminders. It then saves the report, fills the
 * counts into args, and serialises args as the next-page parameter. That parameter goes to the
 * task record and, when calcReportId is set, to the calc report. afterRun releases the calculation
 * lock matching calcType.
 */
package kd.macc.sca.algox.task;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.sca.algox.utils.CheckHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 合法性检查任务：检查方案的每个检查项为一个步骤，在计算范围上检查，结果写入检查报告；
 * 由计算向导发起时（有计算报告），检查结论记入计算报告，任务结束时释放向导取得的计算锁。
 * 下一页面参数为 CalcDataArgs（检查报告ID、不通过与提醒数、通过检查的成本中心与成本核算对象数）。
 */
public class CheckTask extends TaskRunning {

    /**
     * The parsed arguments are updated with the check outcome and become the next-page parameter.
     */
    private final CalcDataArgs args;
    /**
     * calcType is set in execute and read in afterRun. If run returns early because the task was
     * already stopped, it stays null and afterRun releases no lock.
     */
    private String calcType;

    public CheckTask(String param) {
        super(param);
        this.args = JSON.parseObject(param, CalcDataArgs.class);
    }

    @Override
    protected void execute() {
        DynamicObject record = loadRecord();
        calcType = record.getString("calctype");
        // An empty calctype is passed as null, which makes getCheckConfig fall back to type "1"
        // when no scheme ID is given.
        DynamicObject config = CheckHelper.getCheckConfig(args, calcType == null || calcType.isEmpty() ? null : calcType);
        DynamicObject checkReport = CheckHelper.newReport(args, config);
        List<DynamicObject> items = CheckHelper.getCheckItems(config);
        DynamicObjectCollection rows = checkReport.getDynamicObjectCollection("entryentity");
        Set<Long> failCostCenters = new HashSet<>();
        int noPass = 0;
        int remind = 0;
        for (int i = 0; i < items.size(); i++) {
            int step = beginStep(items.get(i).getDynamicObject("checkitem").getString("name"));
            failCostCenters.addAll(CheckHelper.runItem(checkReport, items.get(i), args));
            // runItem always appends exactly one row, so the last row belongs to the item just
            // run.
            String status = rows.get(rows.size() - 1).getString("dtstatus");
            noPass += CheckHelper.STATUS_ERROR.equals(status) ? 1 : 0;
            remind += CheckHelper.STATUS_WARN.equals(status) ? 1 : 0;
            // Progress stays below 100 until finish. With 3 items, (i + 1) * 100 / 4 gives 25, 50
            // and 75.
            endStep(step, status, (i + 1) * 100 / (items.size() + 1));
        }
        // The header type is set to success unconditionally. Pass or fail is carried by the row
        // statuses and the counts in args.
        checkReport.set("type", STATUS_SUCCESS);
        checkReport.set("usetime", usedSeconds());
        SaveServiceHelper.save(new DynamicObject[]{checkReport});

        boolean calcError = noPass > 0;
        Set<Long> costCenters = CheckHelper.getScopeCostCenters(args);
        args.setCheckResultId(checkReport.getLong("id"));
        args.setCheckNoPassCount(noPass);
        args.setCheckRemaindCount(remind);
        args.setCalcError(calcError);
        args.setFailCcCount(failCostCenters.size());
        // Any forbid-level failure sets the success counts to zero. Otherwise they are the scope
        // cost centers and the cost objects in args.
        args.setSuccessCcCount(calcError ? 0 : costCenters.size());
        args.setSuccessCoCount(calcError ? 0L : args.getCostObjects().size());
        // "2" becomes 2, and a null or empty calctype becomes 0.
        args.setCalcType(calcType == null || calcType.isEmpty() ? 0 : Integer.parseInt(calcType));
        args.setFinishPageTitle(record.getString("taskname"));
        args.setTime(usedSeconds());
        String nextPagePara = JSON.toJSONString(args);
        String status = calcError ? STATUS_FAIL : STATUS_SUCCESS;
        if (args.getCalcReportId() != null) {
            DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(CheckHelper.toLong(args.getCalcReportId()), "sca_calcreport");
            DynamicObject row = calcReport.getDynamicObjectCollection("entryentity").addNew();
            row.set("detailstep", ResManager.loadKDString("合法性检查", "CheckTask_0", "macc-sca-algox"));
            // The row status is chosen in order: any failure gives error, else any reminder gives
            // warn, else pass.
            row.set("dtstatus", calcError ? CheckHelper.STATUS_ERROR : remind > 0 ? CheckHelper.STATUS_WARN : CheckHelper.STATUS_PASS);
            row.set("errLog", String.format(ResManager.loadKDString("不通过 %s 项，提醒 %s 项。", "CheckTask_1", "macc-sca-algox"), noPass, remind));
            calcReport.set("type", status);
            calcReport.set("usetime", usedSeconds());
            calcReport.set("nextpagepara", nextPagePara);
            SaveServiceHelper.save(new DynamicObject[]{calcReport});
        }
        finish(status, nextPagePara);
    }

    @Override
    protected void afterRun() {
        // Type "1" releases the pdend lock and "2" releases the finish lock. Any other type
        // releases nothing.
        String lockType = "1".equals(calcType) ? "pdend" : "2".equals(calcType) ? "finish" : null;
        if (lockType != null) {
            Long acctId = CheckHelper.toLong(args.getCostAcctId());
            // The release is keyed by lock type, the account's multi-factory flag, the account and
            // the manufacturing org IDs from args.
            CalcMutexHelper.releaseMuteFromSet(lockType, CostAccountHelper.isEnableMulFactory(acctId), acctId, args.getManuOrgIds());
        }
    }
}
