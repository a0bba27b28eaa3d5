/*
 * Runs the actual cost restoration legality check as a background task, reading org, costaccount,
 * period and appNum from the parameter JSON. Each check item goes through the same sequence:
 * beginStep, then the check, then addRow. addRow writes the report row and any detail of failing
 * bills, and closes the step with a fixed progress of 33 or 66. The failure counts are summed into
 * one verdict. The check report is saved before the optional calc report row refers to its primary
 * key. finish then writes the same verdict and next-page JSON to the task record.
 */
package kd.macc.sca.algox.costrec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.common.helper.CostReductHelper;

/**
 * 实际成本还原合法性检查任务：每个检查项为一个步骤——成本账簿维护了还原计算维度、本期成本确认单都已确认。
 * 结果写入检查报告（sca_reductreport，报告类型 1，每个检查项一行；未确认的成本确认单写入 sca_reductcheckdetail，ID 同报告行）。
 * 有计算报告时，检查结论记入其第一行（行参数为检查报告ID），报告与任务记录的下一页面参数为成功还原的产品数（sucPrdCnt：
 * 检查通过时本期已确认的成本核算对象数）。
 */
public class ReductCheckTask extends TaskRunning {

    /**
     * The check report created here and the calc report loaded by ID both use this entity.
     */
    private static final String REPORT = "sca_reductreport";

    public ReductCheckTask(String param) {
        super(param);
    }

    @Override
    protected void execute() {
        Long orgId = paramJs.getLong("org");
        Long acctId = paramJs.getLong("costaccount");
        Long periodId = paramJs.getLong("period");
        DynamicObject checkReport = newCheckReport(REPORT, ResManager.loadKDString("实际成本还原合法性检查", "ReductCheckTask_0", "macc-sca-algox"));

        // 检查项一：实际成本还原计算维度
        String name = ResManager.loadKDString("实际成本还原计算维度已维护", "ReductCheckTask_1", "macc-sca-algox");
        int step = beginStep(name);
        // The item passes only when getCostParam returns a value for the org, account and appNum.
        // No bills are listed for it, so addRow writes no detail.
        boolean dimension = CostReductHelper.getCostParam(orgId, acctId, paramJs.getString("appNum")) != null;
        // Progress is 33 after the first item and 66 after the second; finish later sets 100.
        int noPass = addRow(checkReport, step, name, new ArrayList<>(), dimension ? STATUS_SUCCESS : STATUS_FAIL, 33);

        // 检查项二：本期成本确认单已确认
        name = ResManager.loadKDString("本期成本确认单已确认", "ReductCheckTask_2", "macc-sca-algox");
        step = beginStep(name);
        QFilter scope = new QFilter("org", "=", orgId).and("costaccount", "=", acctId).and("period", "=", periodId);
        List<String> unconfirmed = new ArrayList<>();
        Set<Object> products = new HashSet<>();
        // Results are ordered by billno, so the detail lists unconfirmed bills in bill-number
        // order.
        for (DynamicObject confirm : QueryServiceHelper.query("sca_costconfirm", "billno,bizstatus,costobject", scope.toArray(), "billno")) {
            // Only bizstatus "B" counts as confirmed. The confirmed cost objects go into a set, so
            // two confirmations of one cost object count once. Any other status, including none,
            // lists the bill number as unconfirmed.
            if ("B".equals(confirm.getString("bizstatus"))) {
                products.add(confirm.get("costobject"));
            } else {
                unconfirmed.add(confirm.getString("billno"));
            }
        }
        // For example, with the dimension missing and two unconfirmed bills, noPass becomes 1 + 1
        // = 2.
        noPass += addRow(checkReport, step, name, unconfirmed, unconfirmed.isEmpty() ? STATUS_SUCCESS : STATUS_FAIL, 66);
        // The overall result fails if either item failed.
        String type = noPass > 0 ? STATUS_FAIL : STATUS_SUCCESS;
        checkReport.set("type", type);
        checkReport.set("usetime", usedSeconds());
        SaveServiceHelper.save(new DynamicObject[]{checkReport});

        JSONObject next = new JSONObject();
        // If both items pass and the confirmations cover 5 distinct cost objects, sucPrdCnt is 5.
        // Any failure makes it 0.
        next.put("sucPrdCnt", noPass > 0 ? 0 : products.size());
        Long calcReportId = paramJs.getLong("calcReportId");
        // The calc report is updated only when the caller passed calcReportId.
        if (calcReportId != null) {
            DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, REPORT);
            DynamicObject row = calcReport.getDynamicObjectCollection("entryentity").addNew();
            row.set("item", ResManager.loadKDString("合法性检查", "ReductCheckTask_3", "macc-sca-algox"));
            row.set("result", type);
            JSONObject subparam = new JSONObject();
            // The row parameter carries the check report's ID. That report was saved above, so the
            // ID already refers to a stored report.
            subparam.put("checkResultId", checkReport.getPkValue());
            row.set("subparam", subparam.toJSONString());
            calcReport.set("type", type);
            calcReport.set("usetime", usedSeconds());
            calcReport.set("nextpagepara", next.toJSONString());
            SaveServiceHelper.save(new DynamicObject[]{calcReport});
        }
        // The task record receives the same next-page JSON that was written to the calc report.
        finish(type, next.toJSONString());
    }

    /** 检查报告加一行并结束步骤；有不通过的单据时写明细。返回不通过项数（0 或 1）。 */
    private int addRow(DynamicObject checkReport, int step, String name, List<String> billnos, String result, int progress) {
        DynamicObject row = checkReport.getDynamicObjectCollection("entryentity").addNew();
        row.set("item", name);
        row.set("result", result);
        if (!billnos.isEmpty()) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("sca_reductcheckdetail");
            // The detail takes the report row's ID, which pairs each detail with its row.
            detail.set("id", row.getPkValue());
            detail.set("checkreport", checkReport.getPkValue());
            billnos.forEach(billno -> detail.getDynamicObjectCollection("entryentity").addNew().set("billno", billno));
            SaveServiceHelper.save(new DynamicObject[]{detail});
        }
        endStep(step, result, progress);
        // The return value is added straight into noPass by the caller.
        return STATUS_SUCCESS.equals(result) ? 0 : 1;
    }
}
