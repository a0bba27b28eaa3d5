/*
 * Backs the automatic execution scheme list in three ways: it narrows the rows shown, it cancels
 * opening for users outside a licence group, and it starts a manual run of one selected scheme.
 * When the form is opened with the custom parameter isRealTime set to "true", setFilter keeps only
 * schemes that have an entry of business type aca_realtimecalclog and records the flag in the page
 * cache. beforeShowBill later reads that cache entry and passes it to each scheme bill it opens,
 * so setFilter must have run first. Every load is also limited to the current app through
 * AppIdHelper.
 */
package kd.macc.sca.formplugin.autoexec;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ExecuteTypeEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

/**
 * 自动执行方案，列表插件
 *
 */
public class AutoExecSchemeListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String isRealTime = (String) formShowParameter.getCustomParam("isRealTime");
        if (!CadEmptyUtils.isEmpty(isRealTime) && "true".equals(isRealTime)) {
            e.getQFilters().add(new QFilter("entryentity.businesstype", "=", "aca_realtimecalclog"));
            this.getPageCache().put("isRealTime", "true");
        }// 增加appid 过滤
        // This app filter is added on every load, whether or not the realtime flag is set.
        e.getQFilters().add(AppIdHelper.getAppIdFilter(getView()));
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckResult checkResult = null;
        String version = LicenseServiceHelper.getProductVersion();
        // Product versions 1.0 and 2.0 return here, so no licence check is made and the form
        // opens.
        if ("1.0".equals(version) || "2.0".equals(version)) {
            return;
        }
        // 按产品版本校验当前用户所在的许可用户组
        switch (version) {
            // Version 3.0 checks group 104. Versions 4.0 and 5.0, and any other version through
            // default, check group 401, so checkResult is always set before it is read below.
            case "3.0":
                checkResult = LicenseServiceHelper.checkUserInGroup(
                        RequestContext.getOrCreate().getCurrUserId(), 104L);
                break;
            case "4.0":
            case "5.0":
                checkResult = LicenseServiceHelper.checkUserInGroup(
                        RequestContext.getOrCreate().getCurrUserId(), 401L);
                break;
            default:
                checkResult = LicenseServiceHelper.checkUserInGroup(
                        RequestContext.getOrCreate().getCurrUserId(), 401L);
                break;
        }
        // The open is cancelled when the user has no licence, and the message returned by the
        // check is shown.
        e.setCancel(!checkResult.getHasLicense());
        e.setCancelMessage(checkResult.getMsg());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String itemKey = evt.getOperateKey();
        if ("manualexecute".equals(itemKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows().getBillListSelectedRowCollection();
            // An empty selection does nothing. More than one row gets a tip instead, because the
            // run takes a single scheme id.
            if (selectedRows.isEmpty()) {
                return;
            }
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单行进行手工执行操作。", "AutoExecSchemeListPlugin_0", "macc-sca-form", new Object[0]));
                return;
            }
            Object schemeId = selectedRows.get(0).getPrimaryKeyValue();
            // A scheme whose enable flag is false is refused before anything is started.
            QFilter[] filters = {new QFilter("id", "=", schemeId), new QFilter("enable", "=", Boolean.FALSE)};
            if (QueryServiceHelper.exists("sca_autoexecsheme", filters)) {
            	this.getView().showTipNotification(ResManager.loadKDString("执行失败。禁用的方案不允许执行。",
            			"AutoExecSchemeListPlugin_1", "macc-sca-form", new Object[0]));
                return;
            }
            // 根据方案id触发手动执行
            Long userId = RequestContext.getOrCreate().getCurrUserId();
            // User id and app id are read here, on the request thread, and the task captures them
            // rather than reading them itself.
            String appId = getView().getFormShowParameter().getAppId();
            // The run goes to a background pool, so the success notice only says it has started
            // and the user must check results later.
            ThreadPools.executeOnce("AutoExecSchemeListPlugin.execute", () -> {
                ScaAutoExecShemeHelper.executeSchemeById(ExecuteTypeEnum.EXEC_MANUAL, schemeId, userId, appId);
            });
            this.getView().showSuccessNotification(ResManager.loadKDString("正在执行，请稍后查看结果。", "AutoExecSchemeListPlugin_3", "macc-sca-form", new Object[0]));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = (BillShowParameter) e.getParameter();
        String isRealTime = this.getPageCache().get("isRealTime");
        if (!CadEmptyUtils.isEmpty(isRealTime) && "true".equals(isRealTime)) {
            bsp.setCustomParam("isRealTime", "true");
        }
    }
}
