/*
 * Handles relaunching plan cost calculation logs from their list. After the logrelaunch operation
 * succeeds, it checks whether any selected log has status 02, which the confirmation text calls a
 * successful run. If one does, the user must confirm through the callback confirmExec; otherwise
 * the calculation starts at once. Both paths end in executePlanCostCalc, which reads the current
 * selection again through getSelectIds and sends those ids to the selCalc method of the cad
 * PlanCostService.
 */
package kd.macc.sca.formplugin.autoexec;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 *
 * 计划成本执行日志
 *
 */
public class PlanCostCalcLogListPlugin extends BaseOrgAndCostAccountListPlugin {
    /**
     * logger
     */
    private static final Log logger = LogFactory.getLog(PlanCostCalcLogListPlugin.class);

    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        final String fieldName = args.getFieldName();
        // Any F7 on a field whose name starts with accountcosttype only offers records of type 0.
        if (fieldName.startsWith("accountcosttype")) {
            args.getQfilters().add(new QFilter("type", "=", "0"));
        }
    }


    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only a successful logrelaunch leads on; other operations are left to the base class.
        final String operateKey = e.getOperateKey();
        // 执行
        if ("logrelaunch".equals(operateKey) && e.getOperationResult().isSuccess()) {
        	 Set<Long> ids = getSelectIds();
        	 QFilter filter = new QFilter("id", "in", ids);
             // Rows in status 02 are the ones whose earlier result the relaunch would invalidate,
             // so any such row triggers the confirmation.
             filter.and("status", "=", "02");
             boolean exists = QueryServiceHelper.exists("sca_plancostcalclog", new QFilter[] { filter });
             if (exists){
            	// 确认是否执行,返回结果处理
      	        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmExec", this);
      	        String confirmTip = ResManager.loadKDString("当前所选行包含执行状态=成功，重新发起会将上次计算结果失效，并进行重新计算，是否继续？", "PlanCostCalcLogListPlugin_0", "macc-sca-form", new Object[0]);
      	        getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
             }else{
            	 executePlanCostCalc();
             }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // 获取确认框按钮
        String callBackId = e.getCallBackId();
        switch (callBackId) {
           case "confirmExec":
                // Choosing No leaves everything as it is, and no calculation runs.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    executePlanCostCalc();
                }
                break;
           default:
              break;
        }
    }
    private void executePlanCostCalc() {
        // The status entry of the returned map is cast to boolean. On true the list is refreshed
        // to show the new log states; on false a general error message is shown.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "cad", "PlanCostService", "selCalc", new Object[] {getSelectIds()});
        boolean flag = (boolean) result.get("status");
        if (flag) {
           getView().showSuccessNotification(ResManager.loadKDString("执行成功！", "PlanCostCalcLogListPlugin_1", "macc-sca-form", new Object[0]));
           getView().invokeOperation("refresh");
        }else {
           getView().showMessage(ResManager.loadKDString("计划成本计算发生异常", "PlanCostCalcLogListPlugin_3", "macc-sca-form", new Object[0]));
        }
    }
    private Set<Long> getSelectIds() {
        // Ids are parsed from the text of each primary key, and the set drops any key that appears
        // twice.
        Set<Long> ids = new HashSet<>(10);
        BillList billlist = (BillList) this.getControl("billlistap");

        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        ListSelectedRowCollection billSelect = selectedRows.getBillListSelectedRowCollection();
        for (ListSelectedRow listSelectedRow : billSelect) {
            ids.add(Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString()));
        }
        return ids;
    }

}
