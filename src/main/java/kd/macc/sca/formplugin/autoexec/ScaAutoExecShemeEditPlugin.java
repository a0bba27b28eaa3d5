/*
 * Drives the edit form of an automated execution scheme: it fills the business-type dropdown
 * according to the app the form was opened for, narrows the lookups for execution operation,
 * organization and cost book, and links the scheme to a scheduler plan. Clicking the schedule-plan
 * field opens a modal schedule form, and its close callback writes the plan id and description
 * back onto the scheme. Saving copies the scheme's executor onto the plan's job, and closing a
 * scheme that has no stored record deletes the schedule and job made for it. A toolbar save is
 * blocked unless every organization row has an organization and a cost book whenever a
 * finished-product settlement step is present. The business-type-to-operation-number mapping in
 * getFiltersByType serves both the operation lookup and the auto-fill when a row's business type
 * changes.
 */
package kd.macc.sca.formplugin.autoexec;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 自动化执行方案编辑界面插件
 */
public class ScaAutoExecShemeEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Used only by updateSchemePlanExecutor, which logs a failed job update here instead of
     * rethrowing it.
     */
    private static final Log logger = LogFactory.getLog(ScaAutoExecShemeEditPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        // The changed flag is reset last so that anything the steps before it marked as modified
        // does not count as an unsaved edit when the user leaves without touching the form.
        super.afterBindData(e);
        // 控制应用
        AppIdHelper.setAppIdWhenAddNew(getView(), this.getModel());
        initBusinessTypeItems();
        initSysDataEnable();
        // 解决从列表进入的可以未操作就返回
        this.getModel().setDataChanged(false);
    }

    /**
     * 控制系统预置数据不能编辑的控件
     * "advconap1", "number", "name", "remark", "appnum"
     */
    private void initSysDataEnable() {
        // Preset rows get these five header fields locked; user-created rows keep them editable.
        Boolean ispreset = (Boolean) this.getModel().getValue("ispreset");
        this.getView().setEnable(!ispreset, "advconap1", "number", "name", "remark", "appnum");
    }

    /**
     * 注册各种事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // click handles only the "scheduleplan" key among the click listeners registered here.
        super.registerListener(e);
        // 调度计划
        this.addClickListeners("scheduleplan");
        // 操作工具栏
        this.addClickListeners("addcard", "addimg", "addlabel", "modifycard");
        // 操作删除
        this.addClickListeners("deleteoper");

        // The three lookups share this plugin as their listener, and beforeF7Select tells them
        // apart by property name, so each registration needs a matching branch there.
        BasedataEdit orgF7 = (BasedataEdit) this.getControl("org");
        orgF7.addBeforeF7SelectListener(this);
        BasedataEdit autoexecoper = (BasedataEdit) this.getControl("autoexecoper");
        autoexecoper.addBeforeF7SelectListener(this);
        BasedataEdit costAccount = (BasedataEdit) this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the "newshedule" action opened by skiptoSchedulePlan is handled; its return data is
        // the schedule object.
        String actionId = closedCallBackEvent.getActionId();
        Object rtn = closedCallBackEvent.getReturnData();
        // Without return data nothing is changed, so an existing plan link stays as it was.
        if (rtn == null) {
            return;
        }
        if ("newshedule".equals(actionId) && rtn != null) { // 新建调度
            DynamicObject scheduleInfo = (DynamicObject) rtn;
            if (scheduleInfo != null) {
                String planid = (String) scheduleInfo.get("id");
                this.getModel().setValue("sheduleplanid", planid);
                String txtdesc = (String) scheduleInfo.get("txtdesc");
                // CR and LF characters are stripped so the multi-line plan description fits the
                // single-line field, e.g. "Daily\r\nat 02:00" becomes "Dailyat 02:00".
                txtdesc = txtdesc.replaceAll("[\r\n]", "");
                this.getModel().setValue("scheduleplan", txtdesc);
            }

        }

    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // The schedule form is opened only once the scheme has a name, because that name is built
        // into the generated task and schedule names.
        String key = ((Control) evt.getSource()).getKey();
        if ("scheduleplan".equals(key)) {// 调度计划
            Object schemeName = this.getModel().getValue("name");
            String name = null;
            // If the value is not an ILocaleString, name stays null and the tip below is shown.
            if (schemeName instanceof ILocaleString) {
                name = ((ILocaleString) schemeName).getLocaleValue();
            }
            if (CadEmptyUtils.isEmpty(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入方案“名称”。",
                        "ScaAutoExecShemeEditPlugin_23", "macc-sca-form", new Object[0]));
                return;
            }
            skiptoSchedulePlan(name);
        }
    }

    /**
     * Guards only the toolbar save button: checkAutoFinish returns a message or null, and any
     * non-blank message cancels the click before the save operation starts.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("bar_save".equals(itemKey)) {
            String message = checkAutoFinish();
            if (StringUtils.isNotBlank(message)) {
                this.getView().showTipNotification(message);
                evt.setCancel(true);
            }
        }
    }

    /**
     * Returns null when there is nothing to report, otherwise the first failure found. The
     * organization rows are checked only if some execution row has business type
     * sca_finishcalwizards; then orgentry must be non-empty, and its rows are scanned in order,
     * each checking the organization before the cost book. A reference counts as missing when it
     * is null or its masterid is 0. Example: rows [org A with book X, org B with no book] yield
     * the message for row 2's cost book.
     */
    private String checkAutoFinish() {
        // 检查完工结算
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (entryentity == null || entryentity.isEmpty()) {
            return null;
        }

        boolean flag = false;
        // One matching execution row is enough, so the loop stops at the first match.
        for (DynamicObject temp : entryentity) {
            if ("sca_finishcalwizards".equals(temp.getString("businesstype"))) {
                flag = true;
                break;
            }
        }
        if (flag) {
            // 检查适用的组织是否录入成本账簿
            DynamicObjectCollection orgentry = this.getModel().getEntryEntity("orgentry");
            if (orgentry == null || orgentry.isEmpty()) {
                return ResManager.loadKDString("执行信息的业务类型包含有“完工产品结算”,适用组织与成本账簿不能为空",
                        "ScaAutoExecShemeEditPlugin_2", "macc-sca-form", new Object[0]);
            }
            // i is a 1-based row counter, filled into the %s of the message shown to the user.
            int i = 1;
            for (DynamicObject temp : orgentry) {
                DynamicObject org = temp.getDynamicObject("org");
                DynamicObject costaccount = temp.getDynamicObject("costaccount");
                if (org == null || org.getLong("masterid") == 0) {
                    return String.format(ResManager.loadKDString("执行信息的业务类型包含有“完工产品结算”,第%s行适用组织不能为空",
                            "ScaAutoExecShemeEditPlugin_24", "macc-sca-form", new Object[0]), i);
                } else {
                    if (costaccount == null || costaccount.getLong("masterid") == 0) {
                        return String.format(ResManager.loadKDString("执行信息的业务类型包含有“完工产品结算”,第%s行适用组织的成本账簿不能为空",
                                "ScaAutoExecShemeEditPlugin_25", "macc-sca-form", new Object[0]), i);
                    }
                }
                i++;
            }
        }

        return null;
    }

    /**
     * 操作之后的事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After a save the executor chosen on the scheme is copied to the linked scheduler job;
        // then, only for a successful Save, the view is refreshed so it shows the stored data.
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            // The executor id is read through the reference path executor.id on the data entity.
            Long executor = this.getModel().getDataEntity().getLong("executor.id");
            String shedulePlanId = this.getModel().getDataEntity().getString("sheduleplanid");
            updateSchemePlanExecutor(shedulePlanId, executor);
        }
        if (args.getSource() instanceof Save && args.getOperationResult().isSuccess()) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each branch either cancels the lookup with a tip when its prerequisite is missing or
        // appends filters to the list the lookup will show.
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("autoexecoper".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            // The business type comes from the current row of entryentity, so the operation list
            // matches the row being edited; getFiltersByType turns it into a number IN filter.
            String businesstype = (String) this.getModel().getValue("businesstype",
                    this.getModel().getEntryCurrentRowIndex("entryentity"));
            if (CadEmptyUtils.isEmpty(businesstype)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务类型。",
                        "ScaAutoExecShemeEditPlugin_3", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            qFilters.add(getFiltersByType(businesstype));
        } else if ("org".equals(name)) { // 组织
            // The executor is required because the allowed organizations come from the executor's
            // permissions rather than from the user editing the form.
            DynamicObject executor = this.getModel().getDataEntity().getDynamicObject("executor");
            if (executor == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“执行人”",
                        "ScaAutoExecShemeEditPlugin_4", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> permOrgIds = PermissionServiceHelper
                    .getUserHasPermOrgs(executor.getLong("id")).getHasPermOrgs();
            // The permitted organizations are narrowed to those carrying duty "10".
            List<Long> hasPermAccountOrgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");// 过滤出拥有成本核算组织职能的组织
            // The fallback to every duty-"10" organization applies only when both lists are empty;
            // an executor with permitted organizations but none of that duty keeps an empty list.
            if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(hasPermAccountOrgIds)) {
                // 如果没有可用权限，查询成本核算组织职能的所有组织
                hasPermAccountOrgIds = OrgUnitServiceHelper.getAllOrg("10");
            }

            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            // An empty id list is turned into the single condition id = -1 rather than an IN over
            // no values.
            if (hasPermAccountOrgIds.isEmpty()) {
                qFilters.add(new QFilter("id", "=", -1L));
            } else {
                qFilters.add(new QFilter("id", "in", hasPermAccountOrgIds));
            }

        } else if ("costaccount".equals(name)) { // 成本账簿
            // The organization is read from the same orgentry row the lookup was opened on.
            Object org = this.getModel().getValue("org", beforeF7SelectEvent.getRow());
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。",
                        "ScaAutoExecShemeEditPlugin_5", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            // Cost books are limited by the row's organization id and the current app number;
            // selectedFilter further drops every book already chosen on any orgentry row, the
            // current row's own book included, so one book cannot be picked on two rows.
            QFilter filter = StartCostHelper.getEndInitCostAccountIdsFilter(
                    ((DynamicObject) org).getLong("id"), AppIdHelper.getCurAppNum(this.getView()));
            QFilter selectedFilter = getSelectedCostAccountsFilter();
            qFilters.add(filter);
            if (selectedFilter != null) {
                qFilters.add(selectedFilter);
            }
        }
    }

    /**
     * 更新调度计划的执行人
     *
     * @param shedulePlanId
     * @param executor
     */
    private void updateSchemePlanExecutor(String shedulePlanId, Long executor) {
        // Follows the plan to its job: loads the schedule's job reference, loads that job's
        // runbyuser, sets it to the executor, saves the job and then calls afterUpdateJob with the
        // job id. Saving comes before the notification so the scheduler sees the stored runbyuser.
        // Any exception in this chain is logged and not rethrown, so the completed save is not
        // reported as failed.
        try {
            DynamicObject schSchedule = BusinessDataServiceHelper.loadSingle("sch_schedule", "job",
                    new QFilter[]{new QFilter("id", "=", shedulePlanId)});
            String jobId = schSchedule.getString("job.id");
            DynamicObject schJob = BusinessDataServiceHelper.loadSingle("sch_job", "id,runbyuser",
                    new QFilter[]{new QFilter("id", "=", jobId)});
            schJob.set("runbyuser", executor);
            SaveServiceHelper.update(schJob);
            ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
            scheduleManager.afterUpdateJob(schJob.getString("id"));

        } catch (Exception e) {
            logger.error("更新调度作业执行人失败：", e);
        }
    }

    /**
     * 初始化业务类型
     */
    private void initBusinessTypeItems() {

        // The dropdown's options are replaced as a whole for the app id; with no app id the combo
        // is left as the form defines it, and an app id not listed below gets an empty option
        // list.
        String appId = getView().getFormShowParameter().getAppId();
        if (CadEmptyUtils.isEmpty(appId)) {
            return;
        }
        String isRealTimeStr = (String) getView().getFormShowParameter().getCustomParam("isRealTime");
        // isRealTime is true only when the custom parameter is exactly "true"; a missing or other
        // value gives false.
        boolean isRealTime = (isRealTimeStr == null ? false : "true".equals(isRealTimeStr) ? true : false);
        ComboEdit businesstype = (ComboEdit) getControl("businesstype");
        List<ComboItem> items = new ArrayList<>(10);
        // The same label can map to different values per app: the material consumption collection
        // option is aca_matalloc under eca, aca_matusecollect under aca and sca_matusecollect
        // under sca.
        switch (appId) {
            case "eca":
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本核算对象",
                        "ScaAutoExecShemeEditPlugin_6", "macc-sca-form", new Object[0])),
                        "cad_costobject"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用归集",
                        "ScaAutoExecShemeEditPlugin_12", "macc-sca-form", new Object[0])),
                        "aca_matalloc"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("制造费用归集",
                        "ScaAutoExecShemeEditPlugin_13", "macc-sca-form", new Object[0])),
                        "cad_mfgfeebill"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本中心内分配",
                        "ScaAutoExecShemeEditPlugin_19", "macc-sca-form", new Object[0])),
                        "cad_mfgfeeallocco"));
                break;
            case "aca":
                // 实时成本核算另外加业务类型，不用原来的，原来的保持不变
                if (!isRealTime) {
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本核算对象",
                            "ScaAutoExecShemeEditPlugin_6", "macc-sca-form", new Object[0])),
                            "cad_costobject"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("计划产量归集",
                            "ScaAutoExecShemeEditPlugin_7", "macc-sca-form", new Object[0])),
                            "cad_plannedoutputbill"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("完工产量归集",
                            "ScaAutoExecShemeEditPlugin_8", "macc-sca-form", new Object[0])),
                            "cad_factnedoutputbill"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("资源耗用量归集",
                            "ScaAutoExecShemeEditPlugin_9", "macc-sca-form", new Object[0])),
                            "sca_resourceuse"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用归集",
                            "ScaAutoExecShemeEditPlugin_12", "macc-sca-form", new Object[0])),
                            "aca_matusecollect"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("制造费用归集",
                            "ScaAutoExecShemeEditPlugin_13", "macc-sca-form", new Object[0])),
                            "aca_mfgfeebill"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用分配",
                            "ScaAutoExecShemeEditPlugin_14", "macc-sca-form", new Object[0])),
                            "aca_matalloc"));
                }
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("实时成本计算",
                        "ScaAutoExecShemeEditPlugin_35", "macc-sca-form", new Object[0])),
                        "aca_realtimecalclog"));
                break;
            case "sca":
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本BOM",
                        "ScaAutoExecShemeEditPlugin_10", "macc-sca-form", new Object[0])),
                        "cad_costbom"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本BOM设置",
                        "ScaAutoExecShemeEditPlugin_21", "macc-sca-form", new Object[0])),
                        "cad_bomsetting"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本工艺路线",
                        "ScaAutoExecShemeEditPlugin_11", "macc-sca-form", new Object[0])),
                        "cad_router"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本工艺路线设置",
                        "ScaAutoExecShemeEditPlugin_22", "macc-sca-form", new Object[0])),
                        "cad_routersetting"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本核算对象",
                        "ScaAutoExecShemeEditPlugin_6", "macc-sca-form", new Object[0])),
                        "cad_costobject"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("计划产量归集",
                        "ScaAutoExecShemeEditPlugin_7", "macc-sca-form", new Object[0])),
                        "cad_plannedoutputbill"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("完工产量归集",
                        "ScaAutoExecShemeEditPlugin_8", "macc-sca-form", new Object[0])),
                        "cad_factnedoutputbill"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("资源耗用量归集",
                        "ScaAutoExecShemeEditPlugin_9", "macc-sca-form", new Object[0])),
                        "sca_resourceuse"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用归集",
                        "ScaAutoExecShemeEditPlugin_12", "macc-sca-form", new Object[0])),
                        "sca_matusecollect"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("制造费用归集",
                        "ScaAutoExecShemeEditPlugin_13", "macc-sca-form", new Object[0])),
                        "sca_mfgfeebill"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用分配",
                        "ScaAutoExecShemeEditPlugin_14", "macc-sca-form", new Object[0])),
                        "sca_matalloc"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("完工产品结算",
                        "ScaAutoExecShemeEditPlugin_15", "macc-sca-form", new Object[0])),
                        "sca_finishcalwizards"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("计划成本计算",
                        "ScaAutoExecShemeEditPlugin_26", "macc-sca-form", new Object[0])),
                        "sca_plancostcalclog"));
                // The two standard-cost options share one log entity name told apart by the _CALC
                // and _UPDATE suffixes, and getFiltersByType maps each suffix to its own operation
                // number.
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("标准成本卷算",
                        "ScaAutoExecShemeEditPlugin_27", "macc-sca-form", new Object[0])),
                        "sca_salorderstdcalclog_CALC"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("标准成本更新",
                        "ScaAutoExecShemeEditPlugin_28", "macc-sca-form", new Object[0])),
                        "sca_salorderstdcalclog_UPDATE"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("物料价目表",
                        "ScaAutoExecShemeEditPlugin_29", "macc-sca-form", new Object[0])),
                        "cad_purprices"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("委外资源标准费率价目表",
                        "ScaAutoExecShemeEditPlugin_30", "macc-sca-form", new Object[0])),
                        "cad_resourceout"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("产品委外标准价目表",
                        "ScaAutoExecShemeEditPlugin_31", "macc-sca-form", new Object[0])),
                        "cad_outsourceprice"));
                break;
            default:
                break;
        }
        businesstype.setComboItems(items);
    }

    /**
     * 根据业务类型获取过滤条件
     *
     * @param businesstype
     * @return
     */
    private QFilter getFiltersByType(String businesstype) {
        // Builds a number IN filter over execution operations: several business types share one
        // operation number, while sca_finishcalwizards yields three (AUTOCALC, AUTOCALC_PB,
        // FINISH_CALC). A type matching no case leaves numberList empty. The same mapping drives
        // both the operation lookup and the auto-fill in propertyChanged, so a new business type
        // needs a case here as well as a combo item.
        List<String> numberList = new ArrayList<>(10);
        switch (businesstype) {
            case "cad_costobject":     //成本核算对象
            case "aca_matusecollect":   //材料耗用归集
            case "sca_matusecollect": //材料耗用归集
            case "sca_resourceuse": //资源耗用量归集
            case "cad_plannedoutputbill":    //计划产量归集
            case "cad_factnedoutputbill":    //完工产量归集
            case "sca_mfgfeebill":     //制造费用归集
            case "aca_mfgfeebill":     //制造费用归集
            case "cad_mfgfeebill":     //制造费用归集
                numberList.add("SYSIMPORT");
                break;


            case "sca_matalloc":     //材料耗用分配
            case "aca_matalloc":     //材料耗用分配
            case "eca_workhoursfee":
            case "cad_mfgfeeallocco":  //成本中心内分配
                numberList.add("IMPORT");
                break;
            case "aca_mfgfeealloccc":
            case "sca_mfgfeealloc":
            case "aca_mfgfeeallocco":
                numberList.add("ALLOC");
                break;

            case "sca_purchpricediff":
                numberList.add("IMPORT");
                break;
            case "sca_finishcalwizards":    //完工产品结算
                numberList.add("AUTOCALC");
                numberList.add("AUTOCALC_PB");
                numberList.add("FINISH_CALC");
                break;
            case "sca_plancostcalclog":   //计划成本计算
                numberList.add("PLANCOSTCALC");
                break;
            case "sca_salorderstdcalclog_CALC":   //标准成本卷算
                numberList.add("STDCOSTCALC");
                break;
            case "sca_salorderstdcalclog_UPDATE":   //标准成本更新
                numberList.add("STDCOSTUPDATE");
                break;
            case "cad_purprices":   //物料价目表
            case "cad_resourceout": //委外资源标准费率价目表
            case "cad_outsourceprice": //产品委外标准价目表
                numberList.add("PURCHASEPRICING");
                break;
            case "cad_costbom":   //成本BOM
                numberList.add("COSTBOM");
                break;
            case "cad_router":    //成本工艺路线
                numberList.add("ROUTER");
                break;
            case "cad_bomsetting":   //成本BOM设置
                numberList.add("REFRESHBOM");
                break;
            case "cad_routersetting":   //成本工艺路线设置
                numberList.add("REFRESHROUTE");
                break;
            case "aca_realtimecalclog":  //实时成本计算
                numberList.add("REALTIMECALC");
                break;
            default:
                break;
        }

        return new QFilter("number", "in", numberList);
    }

    /**
     * 关闭事件
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // If the scheme has a plan id but no stored sca_autoexecsheme record carries its id, the
        // schedule and its job are deleted on close, so a plan made for a scheme that was never
        // saved is not left behind.
        Object id = this.getModel().getValue("id");
        String shedulePlanId = this.getModel().getDataEntity().getString("sheduleplanid");
        if (StringUtils.isNotBlank(shedulePlanId)) {
            boolean exists = QueryServiceHelper.exists("sca_autoexecsheme", new QFilter[]{new QFilter("id", "=", id)});
            if (!exists) {
                DynamicObject schedule = QueryServiceHelper.queryOne("sch_schedule", "job",
                        new QFilter[]{new QFilter("id", "=", shedulePlanId)});
                if (schedule != null) {
                    // The job id is read before the schedule is deleted, since it is only
                    // reachable through the schedule row.
                    String jobId = schedule.getString("job");
                    DeleteServiceHelper.delete("sch_schedule", new QFilter[]{new QFilter("id", "=", shedulePlanId)});
                    DeleteServiceHelper.delete("sch_job", new QFilter[]{new QFilter("id", "=", jobId)});
                }
            }
        }

    }

    /**
     * 跳转到新建调度计划界面
     */
    private void skiptoSchedulePlan(String name) {
        // An unsaved scheme gets an id here, one value from genLongIds for the entity's table
        // alias, written into the data entity because the id goes into the task parameters and is
        // later checked by beforeClosed. Example: id 123 under app "sca" gives paramjsonstr
        // {"schemeId":123, "appId":"sca"}.
        IBillModel billmodel = (IBillModel) this.getModel();
        long id = (long) billmodel.getValue("id");
        if (StringUtils.isBlank(Long.valueOf(id)) || id == 0) {
            String tableName = billmodel.getDataEntityType().getAlias();
            long[] ids = DBServiceHelper.genLongIds(tableName, 1);
            id = ids[0];
            billmodel.getDataEntity().set("id", id);
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("sch_schedule");
        String scheduleId = (String) this.getView().getModel().getValue("sheduleplanid");
        // Without a linked plan the schedule form opens as new with the task parameters below;
        // otherwise the existing plan opens for editing by its primary key.
        if (scheduleId == null || scheduleId.trim().length() == 0) {
            parameter.setStatus(OperationStatus.ADDNEW);
            // 用来创建任务
            String appId = getView().getFormShowParameter().getAppId();
            String idJson = "{\"schemeId\":" + id + ", \"appId\":\"" + appId + "\"}";
            parameter.setCustomParam("paramjsonstr", idJson);// 任务参数
            parameter.setCustomParam("taskclassname", "kd.macc.sca.business.task.ScaAutoExecSchemeTask");// 任务类名
            // 任务定义ID
            switch (appId) {
                case "sca":// 标准
                    parameter.setCustomParam("taskdefineid", "0X5HC+L4=/63");
                    parameter.setCustomParam("taskname", String.format(ResManager.loadKDString("%s_标准成本核算后台自动创建计划",
                            "ScaAutoExecShemeEditPlugin_33", "macc-sca-form", new Object[0]), name));// 任务名称：自动化执行方案名称_标准成本核算后台自动创建计划
                    break;
                case "aca":// 实际
                    parameter.setCustomParam("taskname", String.format(ResManager.loadKDString("%s_实际成本核算后台自动创建计划",
                            "ScaAutoExecShemeEditPlugin_32", "macc-sca-form", new Object[0]), name));// 任务名称：自动化执行方案名称_实际成本核算后台自动创建计划
                    parameter.setCustomParam("taskdefineid", "14IEF8L39FK=");
                    break;
                case "eca":// 服务
                    parameter.setCustomParam("taskdefineid", "2MNPRD=O/27R");
                    parameter.setCustomParam("taskname", String.format(ResManager.loadKDString("%s_服务成本核算后台自动创建计划",
                            "ScaAutoExecShemeEditPlugin_34", "macc-sca-form", new Object[0]), name));// 任务名称：自动化执行方案名称_服务成本核算后台自动创建计划
                    break;
                default:
                    break;
            }
            // schedulename copies taskname, so this must follow the switch that sets it.
            parameter.setCustomParam("schedulename", parameter.getCustomParam("taskname"));// 调度名称
            // The task number is the app id, "_autocreate" and the current millisecond clock, e.g.
            // "sca_autocreate" followed by the timestamp.
            parameter.setCustomParam("tasknumber", appId + "_autocreate" + System.currentTimeMillis());// 任务编码
            parameter.setCustomParam("taskappnumber", appId);
            // 设置--执行人:默认等于自动化执行方案执行人
            DynamicObject executor = (DynamicObject) billmodel.getValue("executor");
            if (executor != null) {
                parameter.setCustomParam("executor", executor.get("id"));
            }
        } else {
            parameter.setPkId(scheduleId);
            parameter.setStatus(OperationStatus.EDIT);
        }

        // Settings shared by both modes: the rights flag, the marker that the form comes from a
        // business system, and the "newshedule" callback that closedCallBack matches.
        parameter.setHasRight(true);
        parameter.setCustomParam("frombiz", "true");// 是否来自业务系统
        parameter.setCloseCallBack(new CloseCallBack(this, "newshedule"));
        getView().showForm(parameter);
    }

    /**
     * 属性改变
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        // The business-type branch uses the entry's current row, while the organization branch
        // uses the row of the first change in the change set.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (name) {
            case "businesstype":        //业务类型
                String type = (String) this.getModel().getValue("businesstype", index);
                if (CadEmptyUtils.isEmpty(type)) {
                    // Clearing the business type also clears the row's operation, so no operation
                    // stays attached to a missing type.
                    this.getModel().setValue("autoexecoper", null, index);
                    break;
                }
                // One operation matching the type's numbers is written into the row; for a type
                // with several numbers, which match comes back is not fixed by this code, and none
                // leaves the field empty.
                DynamicObject autoExecOper = QueryServiceHelper.queryOne("sca_autoexecoper", "id", new QFilter[]{getFiltersByType(type)});
                this.getModel().setValue("autoexecoper", autoExecOper == null ? null : autoExecOper.getLong("id"), index);
                this.getView().updateView("entryentity.autoexecoper", index);
                break;
            case "org":     //组织，清空成本账簿
                updateCostAccount(rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 更新成本账簿字段
     *
     * @param rowIndex
     */
    private void updateCostAccount(int rowIndex) {
        // The cost book is cleared because its allowed values depend on the row's organization;
        // the resulting costaccount change falls to the default branch of propertyChanged.
        this.getModel().setValue("costaccount", null, rowIndex);
    }

    /**
     * 获取已经选择了的成本账簿过滤条件
     *
     * @return
     */
    private QFilter getSelectedCostAccountsFilter() {
        // Collects the primary keys of every non-null cost book in orgentry into a set, so
        // duplicates collapse; returns a not-in filter over them, or null when none is chosen so
        // the caller adds no condition.
        DynamicObjectCollection entry = this.getModel().getEntryEntity("orgentry");
        Set<Object> costAccounts = entry.stream().filter(e -> {
            DynamicObject costAccount = e.getDynamicObject("costaccount");
            return costAccount != null;
        }).map(e -> e.getDynamicObject("costaccount").getPkValue()).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(costAccounts)) {
            return new QFilter("id", "not in", costAccounts);
        }
        return null;
    }
}
