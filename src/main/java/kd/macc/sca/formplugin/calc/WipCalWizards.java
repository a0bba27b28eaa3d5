/*
 * Drives a period-end cost calculation wizard form. It narrows the pickers for accounting org,
 * cost account, cost center and manufacturing org by permission and by the current org. It keeps
 * dependent fields in step when one changes: org leads to cost account, then period and currency.
 * When the "viewcalcrange" flag is on, it fills the "entryentity" grid with cost objects and their
 * planned, completed and in-progress quantities. The "check" button opens a check task form with a
 * JSON parameter. The "startcalc" button validates the inputs, rejects closed periods, takes a
 * "pdend" mutex, starts a background task with serialized CalcDataArgs and stores the user's
 * selection. All methods share state only through the form model, so helpers that read the model
 * see whatever earlier steps wrote.
 */
package kd.macc.sca.formplugin.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CadUserDataRecordHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.WipCalcCheck;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CheckHelper;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.enums.ScaCheckerWayEnum;

import net.sf.json.JSONObject;

public class WipCalWizards extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(WipCalWizards.class);
    /**
     * Permission item id used for the "startcalc" permission check, for filtering the org picker,
     * and for listing the manufacturing orgs a user may pick or have preselected.
     */
    private static final String CALC_PERM = "4730fc9f000025ae";

    /**
     * Returns the name of the model's entity type. The permission helpers below take it as the
     * entity key.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes to the "toolbarap" toolbar so that beforeItemClick and itemClick receive its
        // button keys.
        this.addItemClickListeners(new String[]{"toolbarap"});
        BasedataEdit accountOrg = (BasedataEdit)getControl("org");
        // The org picker shows only accounting orgs for which the user holds CALC_PERM on this
        // entity within the form's app.
        accountOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            filterParameter.getQFilters().add(new QFilter("id", "in", OrgHelper.getHasPermAccountOrgIdsByPermItem(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId(), CALC_PERM)));
        });
        BasedataEdit costAccount = (BasedataEdit)getControl("costaccount");
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            // A cost account can only be narrowed by org, so with no org the picker is cancelled
            // and a tip asks for the org first.
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "WipCalWizards_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                // Adds the filter StartCostHelper builds from the chosen org's primary key and the
                // current app number.
                filters.add(StartCostHelper.getEnableEndInitQfilterByOrg((Long)org.getPkValue(), AppIdHelper.getCurAppNum(this.getView())));
            }
        });
        BasedataEdit center = (BasedataEdit)getControl("costcenter");
        center.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            // Every cost center lookup is limited to "orgduty.number" equal to "4", whether or not
            // an org is set.
            qList.add(new QFilter("orgduty.number", "=", "4"));
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org != null) {
                // The cost centers offered depend on the accounting org and on the manufacturing
                // orgs already selected, given as master ids. An empty manufacturing org list is
                // passed as an empty list, not null.
                List<Long> manuOrgList = new ArrayList(this.getManuorgSet());
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(org.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId());
                qList.add(costCenterIdFilter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织", "WipCalWizards_1", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        });
        BasedataEdit manuOrg = (BasedataEdit)getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            List<Long> manuIdList = Lists.newArrayList();
            if (org != null) {
                // The initial empty list is replaced by the helper's list of production orgs the
                // user may use under this accounting org with CALC_PERM. The same call feeds
                // setManuorg and buildCheckParam, so the picker and the preselection agree.
                manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId(), CALC_PERM, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                qList.add(new QFilter("id", "in", manuIdList));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "WipCalWizards_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        });
    }

    /**
     * Guards the two toolbar actions before they run: "check" needs its own permission item and
     * "startcalc" needs CALC_PERM. isHasPermission cancels the event when the org is missing or
     * permission is lacking, so itemClick is not reached for that click.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "check":
                this.isHasPermission(evt, "0K6+MBJCKDS2");
                break;
            case "startcalc":
                this.isHasPermission(evt, CALC_PERM);
                break;
            default:
                break;
        }

    }

    /**
     * Collects the selected manufacturing orgs as master ids. Each row of the multi-select
     * "manuorg" collection holds the chosen org under "fbasedataid". A null collection gives an
     * empty set rather than null, and duplicate orgs collapse into one entry. Callers rely on that
     * when they test isEmpty or turn an empty set into null.
     */
    private Set<Long> getManuorgSet() {
        Set<Long> manuorgSet = new HashSet(16);
        DynamicObjectCollection manuorgs = this.getModel().getDataEntity().getDynamicObjectCollection("manuorg");
        if (manuorgs == null) {
            return manuorgSet;
        } else {
            for (DynamicObject row : manuorgs) {
                DynamicObject manuOrgDyn = row.getDynamicObject("fbasedataid");
                manuorgSet.add(manuOrgDyn.getLong("masterid"));
            }

            return manuorgSet;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Runs only after beforeItemClick has let the event through. Other toolbar keys are
        // ignored.
        switch (evt.getItemKey()) {
            case "check":
                this.doCheck();
                break;
            case "startcalc":
                this.calculate();
                break;
            default:
                break;
        }

    }

    /**
     * Starts the period-end calculation. The steps are: validate the inputs, refuse a closed
     * period for any selected manufacturing org, take the "pdend" lock, build and serialize the
     * arguments, start the task, then remember the user's choices. If any step after the lock
     * throws, the lock is released and the error is rethrown as a KDBizException.
     */
    private void calculate() {
        // The validator also replaces a non-current period and returns false. In that case nothing
        // below runs and the user has to click again.
        if (this.calcParamValidator()) {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            String orgName = org.getLocaleString("name").getLocaleValue();
            DynamicObject acct = this.getModel().getDataEntity().getDynamicObject("costaccount");
            String costTypeId = CalcMutexHelper.getCostTypeIdBy(acct.getPkValue());
            Long acctId = acct != null ? acct.getLong("id") : 0L;
            Set<Long> manuorgSet = this.getManuorgSet();
            // Each selected manufacturing org is checked against org, cost account and period. The
            // first closed one stops the whole calculation before any lock is taken. With no
            // manufacturing orgs this check is skipped.
            if (!CadEmptyUtils.isEmpty(manuorgSet)) {
                for (Long manuOrgId : manuorgSet) {
                    if (CostCloseAccountHelper.checkIsCloseAccount(org.getLong("id"), manuOrgId, acctId, this.getModel().getDataEntity().getDynamicObject("period").getLong("id"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("当前期间已关账，不允许进行期末成本计算。", "WipCalWizards_2", "macc-sca-form", new Object[0]));
                        return;
                    }
                }
            }

            // Whether the account uses multiple factories decides how widely CalcMutexHelper
            // locks. The same flag must be passed when releasing, so that the matching lock is
            // freed.
            boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(acctId);

            try {
                // A non-empty result means the lock could not be taken. The text is a format
                // string whose %s receives the org name, and the method returns with nothing
                // locked by this call.
                String lockErrStr = CalcMutexHelper.checkMutexAndLock("pdend", enableMulFactory, acctId, manuorgSet);
                if (StringUtils.isNotEmpty(lockErrStr)) {
                    this.getView().showErrorNotification(String.format(lockErrStr, orgName));
                    return;
                }

                // The arguments are built after locking, so the scope of cost objects and the
                // counts per cost center reflect the model at the moment the lock is held.
                CalcDataArgs args = this.wrapCalcArgs();
                args.setCostTypeId(costTypeId);
                String calcParam = SerializationUtils.toJsonString(args);
                // The task receives the arguments as JSON under the fixed pdend task id. This
                // method never releases the lock on the success path.
                TaskHelper.startTask(this.getView(), this.getModel(), TaskHelper.PDEND_TASKID, calcParam, "1");
                // Saving the selection runs only after the task has started. saveUserSetting
                // swallows its own errors, so a failed save does not release the lock.
                this.saveUserSetting();
            } catch (Exception e) {
                // Releases the lock with the same key, flag, account and org set used to take it.
                // It then logs and rethrows with the original message.
                CalcMutexHelper.releaseMuteFromSet("pdend", enableMulFactory, acctId, manuorgSet);
                logger.error(e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Builds the calculation arguments from the form. A missing org, account or currency becomes
     * 0L, and a missing period leaves the period id and dates unset. Cost center ids come from the
     * row property at index 1, taken through its primary key. Calling getCostObjectId runs the
     * cost object query again and fills ccAndcoInfos as a side effect.
     */
    private CalcDataArgs wrapCalcArgs() {
        CalcDataArgs args = new CalcDataArgs();
        args.setTime(System.currentTimeMillis());
        DynamicObject item = this.getModel().getDataEntity();
        args.setOrgId(Optional.ofNullable(item.getDynamicObject("org")).map(DataEntityBase::getPkValue).orElseGet(() -> {
            return 0L;
        }));
        args.setCostAcctId(Optional.ofNullable(item.getDynamicObject("costaccount")).map(DataEntityBase::getPkValue).orElseGet(() -> {
            return 0L;
        }));
        args.setCurrencyId(Optional.ofNullable(item.getDynamicObject("currency")).map(DataEntityBase::getPkValue).orElseGet(() -> {
            return 0L;
        }));
        DynamicObject period = item.getDynamicObject("period");
        if (period != null) {
            args.setPeriodId(period.getPkValue());
            args.setStartDate(period.getDate("begindate"));
            args.setEndDate(period.getDate("enddate"));
        }

        List<Long> ccList = new ArrayList(10);
        DynamicObjectCollection ccs = item.getDynamicObjectCollection("costcenter");
        if (!CadEmptyUtils.isEmpty(ccs)) {
            ccs.forEach((s) -> {
                // The key is converted through its String form, so the result is a Long whatever
                // boxed number type getPkValue returns.
                ccList.add(Long.valueOf(String.valueOf(((DynamicObject)s.get(1)).getPkValue())));
            });
        }

        args.getCostCenterIds().addAll(ccList);
        Set<Long> manuorgSet = this.getManuorgSet();
        // An empty selection is sent as null rather than as an empty set, which tells later steps
        // that no manufacturing orgs were chosen.
        args.setManuOrgIds(manuorgSet.isEmpty() ? null : manuorgSet);
        // This map is filled by getCostObjectId, which counts cost objects per cost center key. It
        // must therefore be created before that call and attached afterwards.
        Map<String, Long> ccAndcoInfos = Maps.newHashMapWithExpectedSize(10);
        args.setCostObjects(this.getCostObjectId(ccAndcoInfos));
        args.setCcAndCoInfos(ccAndcoInfos);
        args.setCalcVersion((String)this.getModel().getValue("calcversion"));
        // Fixed calculation type codes passed through unchanged.
        args.setMatCalType("1");
        args.setMfgCalType("2");
        return args;
    }

    @Override
    public void afterBindData(EventObject e) {
        // The order of steps matters. The default org must exist before its multi-factory setting,
        // currency and period can be derived. Saved cost centers are restored only once the org is
        // known. The range grid is rebuilt last because it reads all of these fields.
        super.afterBindData(e);
        boolean viewcalcrange = this.getModel().getDataEntity().getBoolean("viewcalcrange");
        // The calculation range panel "advconap1" follows the "viewcalcrange" flag both on load
        // and when the flag changes.
        this.getView().setVisible(viewcalcrange, new String[]{"advconap1"});
        this.initOrg();
        this.initCalpolicy();
        this.setCurrency();
        this.setPeriod();
        this.loadUserSetting();
        this.getView().updateView("costcenter");
        this.setManuorg();
        this.getView().updateView("manuorg");
        this.updateEntry();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Each changed field refreshes the fields that depend on it, and every branch ends by
        // rebuilding the range grid so it never shows a stale scope.
        switch (proName) {
            case "org": {
                DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                if (org != null) {
                    // A new org picks its cost account. With no org, the account is left as it is.
                    this.setCostaccount(org.getLong("id"));
                }

                // Cost centers from another org and the manufacturing org selection are cleared
                // before the period, the multi-factory rule and the manufacturing org defaults are
                // recomputed for the new org.
                this.setCostCenterByOrg();
                this.setPeriod();
                this.initCalpolicy();
                this.setManuorg();
                this.updateEntry();
                break;
            }
            case "costaccount":
                this.setOrgByCostAccount();
                this.setCurrency();
                this.setPeriod();
                this.updateEntry();
                break;
            case "costcenter":
                // More than 30 cost centers makes isOverMaxNum restore the previous selection. The
                // message is shown and the org is not derived from the rejected set.
                if (this.isOverMaxNum(e)) {
                    this.getView().showMessage(ResManager.loadKDString("多选框不能选择超过30个。", "WipCalWizards_3", "macc-sca-form", new Object[0]));
                } else {
                    this.setOrgByCostCenter();
                    this.updateEntry();
                }
                break;
            case "manuorg":
                this.updateEntry();
                break;
            case "viewcalcrange": {
                boolean viewcalcrange = this.getModel().getDataEntity().getBoolean("viewcalcrange");
                this.getView().setVisible(viewcalcrange, new String[]{"advconap1"});
                this.updateEntry();
                break;
            }
            default:
                break;
        }

    }

    /**
     * For an org that uses multiple factories, the manufacturing org field becomes required and
     * visible. Otherwise it is made optional, emptied and hidden. With no org, the field keeps its
     * current state.
     */
    private void initCalpolicy() {
        DynamicObject dyo = (DynamicObject)this.getModel().getValue("org");
        if (dyo != null) {
            BasedataEdit manuorgEdit = (BasedataEdit)this.getControl("manuorg");
            if (OrgHelper.isOrgEnableMultiFactory(dyo.getLong("id"))) {
                manuorgEdit.setMustInput(true);
                this.getView().setVisible(true, new String[]{"manuorg"});
            } else {
                manuorgEdit.setMustInput(false);
                this.getModel().setValue("manuorg", null);
                this.getView().setVisible(false, new String[]{"manuorg"});
            }
        }

    }

    /**
     * Only the first entry of the change set is inspected. If its new collection has more than 30
     * rows, the old value is written back and true is returned. For example, choosing 31 cost
     * centers reverts to the earlier list, while 30 is accepted.
     */
    private boolean isOverMaxNum(PropertyChangedArgs e) {
        if (e.getChangeSet() != null && e.getChangeSet()[0] != null) {
            DynamicObjectCollection dyColl = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
            int maxNum = 30;
            if (dyColl != null && dyColl.size() > maxNum) {
                this.getView().getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
                return true;
            }
        }

        return false;
    }

    /**
     * Defaults the org only when none is bound. The current request's org is used if
     * OrgUnitServiceHelper confirms it has function "10", and the cost account is then derived
     * from it.
     */
    private void initOrg() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            Long currAcctOrg = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
            if (isAccounting) {
                this.getModel().setValue("org", currAcctOrg);
                this.getView().updateView("org");
                this.setCostaccount(currAcctOrg);
            }
        }
    }

    /**
     * Maps each selected cost center row to the master id of its "fbasedataid". The result is used
     * to build the saved user record.
     */
    private List<Long> getCostCenterIds(DynamicObjectCollection costcenters) {
        List<Long> costCenterIds = new ArrayList();
        for (DynamicObject row : costcenters) {
            DynamicObject costcenter = row.getDynamicObject("fbasedataid");
            costCenterIds.add(costcenter.getLong("masterid"));
        }

        return costCenterIds;
    }

    /**
     * Keeps one "cad_userdatarecord" per user. Its "conditionforend" JSON holds the org, the
     * selected cost center ids and the selected manufacturing org ids. A missing record is created
     * with the modify time and user, and an existing one only has its JSON replaced. Any failure
     * is logged and not rethrown, so calculate is not disturbed.
     */
    private void saveUserSetting() {
        try {
            QFilter[] filters = new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())};
            DynamicObject idInfo = QueryServiceHelper.queryOne("cad_userdatarecord", "id", filters);
            // calculate only reaches this after validation, so org is set at this point.
            Long orgId = ((DynamicObject)this.getModel().getValue("org")).getLong("id");
            DynamicObjectCollection costcenters = (DynamicObjectCollection)this.getModel().getValue("costcenter");
            List<Long> costCenterIds = this.getCostCenterIds(costcenters);
            Set<Long> manuorgSet = this.getManuorgSet();
            Map<String, Object> saveMap = CadUserDataRecordHelper.toMap(orgId, costCenterIds, new ArrayList(manuorgSet));
            String saveJson = CadUserDataRecordHelper.toJSONString(saveMap);
            if (idInfo == null) {
                DynamicObject userDataRecord = BusinessDataServiceHelper.newDynamicObject("cad_userdatarecord");
                userDataRecord.set("modifytime", new Date());
                userDataRecord.set("user", RequestContext.get().getUserId());
                userDataRecord.set("conditionforend", saveJson);
                SaveServiceHelper.save(new DynamicObject[]{userDataRecord});
            } else {
                DynamicObject userDataRecord = BusinessDataServiceHelper.loadSingle(idInfo.getLong("id"), "cad_userdatarecord");
                userDataRecord.set("conditionforend", saveJson);
                SaveServiceHelper.update(userDataRecord);
            }
        } catch (Exception e) {
            logger.error("用户数据记录保存失败。", e);
        }

    }

    /**
     * Validates the inputs, then opens the check task settings form in a new main tab. The same
     * JSON built with the check-only way is passed as both "checkParam" and "calcParam", with
     * check type 1 and this wizard's form id as "calType".
     */
    private void doCheck() {
        if (this.checkParamValidator()) {
            String checkParam = this.buildCheckParam(ScaCheckerWayEnum.CHECKERWAY_ONlY);
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId("cad_checktasksetting");
            lsp.setCustomParam("checkParam", checkParam);
            lsp.setCustomParam("checktype", 1);
            lsp.setCustomParam("calcParam", checkParam);
            lsp.setCustomParam("calType", "sca_wipcalwizards");
            lsp.setCaption(ResManager.loadKDString("期末成本计算合法性检查", "WipCalWizards_4", "macc-sca-form", new Object[0]));
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            lsp.setShowTitle(false);
            this.getView().showForm(lsp);
        }

    }

    /**
     * Check and calculate share one validator and differ only in the prefix shown in front of each
     * error message.
     */
    private boolean checkParamValidator() {
        String operName = ResManager.loadKDString("合法性检查失败", "WipCalWizards_5", "macc-sca-form", new Object[0]);
        return this.conditionValidator(operName);
    }

    private boolean calcParamValidator() {
        String operName = ResManager.loadKDString("计算失败", "WipCalWizards_6", "macc-sca-form", new Object[0]);
        return this.conditionValidator(operName);
    }

    /**
     * Validates in a fixed order and stops at the first failure: org present, cost account
     * present, account initialisation finished for this app, then period present. It then compares
     * the period with the account's current period in "cal_sysctrlentity". If they differ, the
     * current period is written in, the grid is rebuilt, a tip is shown and false is returned. For
     * example, a chosen period id of 100 against a current period of 101 sets 101 and blocks this
     * click. With no control record the check passes.
     */
    private boolean conditionValidator(String operName) {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s，核算组织为空。", "WipCalWizards_7", "macc-sca-form", new Object[0]), operName));
            return false;
        } else {
            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (costAccount == null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s，成本账簿为空。", "WipCalWizards_8", "macc-sca-form", new Object[0]), operName));
                return false;
            } else {
                boolean isInit = StartCostHelper.isInit((Long)costAccount.getPkValue(), this.getView().getFormShowParameter().getAppId());
                if (!isInit) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s，账簿未结束初始化。", "WipCalWizards_9", "macc-sca-form", new Object[0]), operName));
                    return false;
                } else {
                    DynamicObject period = this.getModel().getDataEntity().getDynamicObject("period");
                    if (period == null) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s，核算期间为空。", "WipCalWizards_10", "macc-sca-form", new Object[0]), operName));
                        return false;
                    } else {
                        QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
                        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costAccount.getLong("id"));
                        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id, entry.currentperiod currentperiod", new QFilter[]{orgQF, costaccountQF});
                        if (sysCtrlEntity != null && sysCtrlEntity.getLong("currentperiod") != period.getLong("id")) {
                            this.getModel().setValue("period", sysCtrlEntity.getLong("currentperiod"));
                            this.updateEntry();
                            this.getView().showTipNotification(ResManager.loadKDString("“核算期间”非“成本账薄”的当前期间，刷新成当期期间并确认计算范围后再点击计算。", "WipCalWizards_13", "macc-sca-form", new Object[0]));
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores saved cost centers for the current user. They are applied only when the saved orgId
     * equals the org now on the form and at least one id was saved. Saved manufacturing orgs are
     * not restored here.
     */
    private void loadUserSetting() {
        String userId = RequestContext.get().getUserId();
        QFilter[] filters = new QFilter[]{new QFilter("user", "=", Long.valueOf(userId))};
        DynamicObject userDataRecord = QueryServiceHelper.queryOne("cad_userdatarecord", "conditionforend", filters);
        if (userDataRecord == null) {
            return;
        }

        String jsonStr = userDataRecord.getString("conditionforend");
        if (StringUtils.isNotEmpty(jsonStr)) {
            Map<String, Object> map = CadUserDataRecordHelper.fromJSONString(jsonStr);
            if (map.get("orgId") != null) {
                Long orgId = (Long)map.get("orgId");
                DynamicObject orgDyo = (DynamicObject)this.getModel().getValue("org");
                // orgDyo.getLong returns a primitive long, so comparing it with the Long orgId
                // unboxes and compares numbers rather than references.
                if (orgDyo != null && orgDyo.getLong("id") == orgId && map.get("costCenterIds") != null) {
                    List<Long> ids = (List)map.get("costCenterIds");
                    if (ids.size() > 0) {
                        this.getModel().setValue("costcenter", ids.toArray());
                    }
                }
            }
        }

    }

    /**
     * Derives the currency from the calculation policy linked to the cost account, querying
     * "cal_bd_calpolicy" by the policy id. With no account or no policy, the currency is left
     * unchanged.
     */
    private void setCurrency() {
        DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
        if (costaccount == null) {
            return;
        }

        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            return;
        }

        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    /**
     * Sets the period to the current period stored in "cal_sysctrlentity" for the org and cost
     * account pair. It needs both fields, and when no record exists the existing period is kept.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (org != null && costaccount != null) {
            QFilter qfOrg = new QFilter("org", "=", org.getLong("id"));
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costaccount.getLong("id"));
            DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id,entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
            if (sysCtrlEntity != null) {
                this.getModel().setValue("period", sysCtrlEntity.getLong("currentperiod"));
                this.getView().updateView("period");
            }

        }
    }

    /**
     * A found account replaces the current one. Finding none clears the account together with the
     * period and currency that depend on it, so they cannot stay paired with a stale account.
     */
    private void setCostaccount(long orgId) {
        Long costAccountId = this.getCostAccountByAccountOrg(orgId);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            this.getModel().setValue("costaccount", costAccountId);
            this.getView().updateView("costaccount");
        } else {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("currency", null);
            this.getView().updateView("costaccount");
            this.getView().updateView("period");
            this.getView().updateView("currency");
        }

    }

    /**
     * Finds the org's cost account from "sca_startstdcost" rows for the current app whose entries
     * are both enabled and initialised. Exactly one row is returned as is, even if it is not the
     * main account. With several rows, the first one flagged as main is used. For example, rows A
     * (not main) and B (main) give B. Zero rows give null.
     */
    private Long getCostAccountByAccountOrg(Long accountOrgId) {
        QFilter calorg = new QFilter("org", "=", accountOrgId);
        QFilter appnum = new QFilter("appnum", "=", AppIdHelper.getCurAppNum(this.getView()));
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", true);
        isStartStdCostFilter.and("entryentity.isinit", "=", true);
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount", new QFilter[]{calorg, isStartStdCostFilter, appnum});
        Long costaccountId = null;
        Iterator iterator;
        DynamicObject costAccount;
        if (costAccounts.size() == 1) {
            costaccountId = costAccounts.get(0).getLong("costaccount");
        } else if (costAccounts.size() > 1) {
            // with several enabled accounts, take the main one (none if no main account)
            iterator = costAccounts.iterator();

            // When the iterator runs out without a main account, costaccountId is still null and
            // that null is returned.
            do {
                if (!iterator.hasNext()) {
                    return costaccountId;
                }

                costAccount = (DynamicObject)iterator.next();
            } while(!costAccount.getBoolean("ismainaccount"));

            costaccountId = costAccount.getLong("costaccount");
        }

        return costaccountId;
    }

    /**
     * Only fills an empty org: it loads the chosen cost account and takes its "calorg.id". If the
     * account cannot be loaded, org is set to null.
     */
    private void setOrgByCostAccount() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            DynamicObject account = (DynamicObject)this.getModel().getValue("costaccount");
            if (account != null) {
                DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(account.getPkValue(), "cal_bd_costaccount");
                this.getModel().setValue("org", costAccount != null ? costAccount.getLong("calorg.id") : null);
            }
        }
    }

    /**
     * Only fills an empty org, taking the accounting org of the first selected cost center by
     * master id. The other selected centers are not consulted.
     */
    private void setOrgByCostCenter() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            DynamicObjectCollection costCenter = (DynamicObjectCollection)this.getModel().getValue("costcenter");
            if (costCenter.size() == 0) {
                return;
            }

            DynamicObject firstCenter = costCenter.get(0).getDynamicObject("fbasedataid");
            DynamicObject center = BusinessDataServiceHelper.loadSingle(firstCenter.getLong("masterid"), "bos_costcenter");
            this.getModel().setValue("org", center != null ? center.getLong("accountorg.id") : null);
        }
    }

    /**
     * After an org change, if any selected cost center does not belong to the new accounting org,
     * the whole cost center selection is cleared, not just the foreign rows. The manufacturing org
     * selection is cleared whenever cost centers were selected, whether or not they matched.
     */
    private void setCostCenterByOrg() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            DynamicObjectCollection center = (DynamicObjectCollection)this.getModel().getValue("costcenter");
            if (center.size() != 0) {
                Set<Long> costCenterIds = new HashSet();
                DynamicObjectCollection costCenter = QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{new QFilter("accountorg", "=", org.getPkValue())});
                costCenter.forEach((p) -> {
                    costCenterIds.add(p.getLong("id"));
                });

                for (DynamicObject cen : center) {
                    // The org's cost centers are matched by id against each row's master id.
                    if (!costCenterIds.contains(cen.getDynamicObject("fbasedataid").getLong("masterid"))) {
                        this.getModel().setValue("costcenter", null);
                        break;
                    }
                }

                this.getModel().setValue("manuorg", null);
            }
        }
    }

    /**
     * Builds the narrower arguments used to find the cost object scope. It returns null when the
     * org is missing, the cost account is missing or has an id of 0 or less, the period is
     * missing, or the org uses multiple factories but no manufacturing org is selected. Callers
     * treat null as no scope and show or send nothing.
     */
    private CalcDataArgs getCalcDataArgs() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            return null;
        } else {
            DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
            if (costAccount != null && costAccount.getLong("id") > 0L) {
                DynamicObjectCollection costCenter = (DynamicObjectCollection)this.getModel().getValue("costcenter");
                List<Long> costCenterIds = Lists.newArrayList();
                if (costCenter.size() > 0) {
                    costCenter.forEach((p) -> {
                        // Cost center ids here are the primary keys of "fbasedataid", not master
                        // ids as in getManuorgSet and buildCheckParam.
                        costCenterIds.add(Long.valueOf(p.getDynamicObject("fbasedataid").getPkValue().toString()));
                    });
                }

                DynamicObject period = (DynamicObject)this.getModel().getValue("period");
                if (period == null) {
                    return null;
                } else {
                    CalcDataArgs args = new CalcDataArgs();
                    args.setOrgId(org.get("id"));
                    args.setCostAcctId(costAccount.getPkValue());
                    args.setCostAccountId(costAccount.getPkValue());
                    args.setCostCenterIds(costCenterIds);
                    Set<Long> manuorgSet = this.getManuorgSet();
                    boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
                    if (enableMulFactory && CadEmptyUtils.isEmpty(this.getManuorgSet())) {
                        return null;
                    } else {
                        args.setManuOrgIds(manuorgSet.isEmpty() ? null : manuorgSet);
                        args.setPeriodId(period.get("id"));
                        return args;
                    }
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the cost objects in scope as a DataSet, or null when arguments or period are
     * missing. The objects are taken from "cad_costobject" for the org with billstatus "C" and the
     * ids from FinishCalcHelper. With isView false, only that set is returned, which is enough for
     * counting. With isView true, planned and completed quantities up to the period end date are
     * joined on.
     */
    private DataSet getData(boolean isView) {
        CalcDataArgs args = this.getCalcDataArgs();
        if (args == null) {
            return null;
        } else {
            long start = System.currentTimeMillis();
            Set<Long> costobjectIds = FinishCalcHelper.getWipCostObject(args);
            logger.info("期末计算-展示期末范围数据：{}", System.currentTimeMillis() - start);
            start = System.currentTimeMillis();
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(args.getPeriodId(), "bd_period");
            if (CadEmptyUtils.isEmpty(period)) {
                return null;
            } else {
                QFilter coFilter = new QFilter("org", "=", args.getOrgId());
                coFilter.and("billstatus", "=", "C");
                coFilter.and("id", "in", costobjectIds);
                DataSet csDataSet = QueryServiceHelper.queryDataSet("PLANNEDOUTPUTBILL", "cad_costobject", "org,costcenter,id costobject,material,auxpty", coFilter.toArray(), null);
                if (!isView) {
                    return csDataSet;
                } else {
                    QFilter planFilter = new QFilter("accountorg", "=", args.getOrgId());
                    planFilter.and("billstatus", "=", "C");
                    planFilter.and("appnum", "=", this.getView().getFormShowParameter().getAppId());
                    planFilter.and("costobject", "in", costobjectIds);
                    planFilter.and("bizdate", "<=", period.getDate("enddate"));
                    DataSet plannedDataSet = QueryServiceHelper.queryDataSet("PLANNEDOUTPUTBILL", "cad_plannedoutputbill", "costobject,baseunit,qty", planFilter.toArray(), null);
                    // Several planned bills per cost object collapse into one row with the summed
                    // qty and the maximum base unit. Grouping is needed so the join does not
                    // duplicate cost object rows.
                    plannedDataSet = plannedDataSet.groupBy(new String[]{"costobject"}).max("baseunit").sum("qty").finish();
                    // A left join keeps cost objects that have no planned bill. Their baseunit and
                    // qty come back null.
                    csDataSet = csDataSet.leftJoin(plannedDataSet).on("costobject", "costobject").select(new String[]{"org", "costcenter", "costobject", "material", "auxpty"}, new String[]{"baseunit", "qty"}).finish();
                    QFilter factFilter = new QFilter("org", "=", args.getOrgId());
                    factFilter.and("appnum", "=", this.getView().getFormShowParameter().getAppId());
                    factFilter.and("entryentity.costobject", "in", costobjectIds);
                    factFilter.and("billstatus", "=", "C");
                    factFilter.and("bookdate", "<=", period.getDate("enddate"));
                    DataSet factnedDataSet = QueryServiceHelper.queryDataSet("FACTNEDOUTPUTBILL", "cad_factnedoutputbill", "entryentity.costobject costobject,entryentity.qty completeqty", factFilter.toArray(), null);
                    // Completed quantities are summed per cost object from bill entries with the
                    // same status, app and date limits as the planned bills.
                    factnedDataSet = factnedDataSet.groupBy(new String[]{"costobject"}).sum("completeqty").finish();
                    csDataSet = csDataSet.leftJoin(factnedDataSet).on("costobject", "costobject").select(new String[]{"org", "costcenter", "costobject", "material", "auxpty", "baseunit", "qty"}, new String[]{"completeqty"}).finish();
                    logger.info("期末计算-获取期末范围对应的计划和完工数量：{}", System.currentTimeMillis() - start);
                    return csDataSet;
                }
            }
        }
    }

    /**
     * Rebuilds the range grid from scratch. Existing rows are always deleted first, so turning
     * "viewcalcrange" off or losing the scope leaves the grid empty. Rows are added between
     * beginInit and endInit, then the view is refreshed once.
     */
    private void updateEntry() {
        this.getModel().deleteEntryData("entryentity");
        boolean viewcalcrange = this.getModel().getDataEntity().getBoolean("viewcalcrange");
        if (viewcalcrange) {
            DataSet data = this.getData(true);
            if (data != null) {
                long start = System.currentTimeMillis();
                TableValueSetter vs = this.getTableValueSetter();
                Iterator<Row> rows = data.iterator();
                this.getModel().beginInit();
                IDataModel dataModel = this.getModel();
                AbstractFormDataModel model = (AbstractFormDataModel)dataModel;

                while(rows.hasNext()) {
                    Row row = rows.next();
                    Object[] container = new Object[vs.getFields().size()];
                    int index = 0;
                    // Null planned or completed quantities from the left joins count as zero. For
                    // example, 100 planned and no completion bill gives a WIP of 100, and 100
                    // planned with 40 completed gives 60. A completion above plan gives a negative
                    // WIP.
                    BigDecimal planQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("qty"));
                    BigDecimal completeqty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("completeqty"));
                    BigDecimal wipqty = planQty.subtract(completeqty);
                    // The values must follow the field order declared in getTableValueSetter. The
                    // cost center value lands in the "costcenternumber" column.
                    container[index++] = row.get("costcenter");
                    container[index++] = row.get("costobject");
                    container[index++] = row.get("material");
                    container[index++] = row.get("baseunit");
                    container[index++] = row.get("auxpty");
                    container[index++] = planQty;
                    container[index++] = completeqty;
                    container[index] = wipqty;
                    vs.addRow(container);
                    // flush entry rows in batches
                    if (vs.getCount() >= 1000) {
                        model.batchCreateNewEntryRow("entryentity", vs);
                        vs = this.getTableValueSetter();
                    }
                }

                if (vs.getCount() > 0) {
                    model.batchCreateNewEntryRow("entryentity", vs);
                }

                this.getModel().endInit();
                this.getView().updateView("entryentity");
                logger.info("期末计算-展示计算范围列表：{}", System.currentTimeMillis() - start);
            }
        }
    }

    /**
     * Declares the eight grid columns in the order updateEntry fills each row. Adding or moving a
     * field requires the same change to the container code.
     */
    private TableValueSetter getTableValueSetter() {
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("costcenternumber", new Object[0]);
        vs.addField("costobject", new Object[0]);
        vs.addField("material", new Object[0]);
        vs.addField("baseunit", new Object[0]);
        vs.addField("auxpty", new Object[0]);
        vs.addField("plannedqty", new Object[0]);
        vs.addField("factnedqty", new Object[0]);
        vs.addField("wipqty", new Object[0]);
        return vs;
    }

    /**
     * Serializes the check scope to JSON. It returns null without an org or cost account. Org,
     * account and currency are sent as master ids. "manuorglist" holds every manufacturing org the
     * user is permitted, while "manuOrgIds" holds only the selected ones. Period id and dates are
     * added only when a period is set. "entrycostcenters" is filled as a side effect of looking up
     * the cost objects, so that lookup has to run before the key is added.
     */
    private String buildCheckParam(ScaCheckerWayEnum checkWay) {
        JSONObject checkParamJs = new JSONObject();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            return null;
        } else {
            // Each key is accumulated once on a fresh object, so accumulate acts as a plain put
            // here.
            checkParamJs.accumulate("org", org.getLong("masterid"));
            DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
            if (costAccount == null) {
                return null;
            } else {
                checkParamJs.accumulate("costaccount", costAccount.getLong("masterid"));
                DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
                checkParamJs.accumulate("currencyId", currency.getLong("masterid"));
                List<Long> manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId(), CALC_PERM, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                checkParamJs.accumulate("manuorglist", manuIdList);
                DynamicObjectCollection costcenter = (DynamicObjectCollection)this.getModel().getValue("costcenter");
                Set<Long> costCenterIds = new HashSet();
                if (!CadEmptyUtils.isEmpty(costcenter)) {
                    for (DynamicObject row : costcenter) {
                        DynamicObject center = row.getDynamicObject("fbasedataid");
                        costCenterIds.add(center.getLong("masterid"));
                    }
                }

                checkParamJs.accumulate("costcenters", costCenterIds);
                Set<Long> manuorgSet = this.getManuorgSet();
                checkParamJs.accumulate("manuOrgIds", manuorgSet);
                DynamicObject period = (DynamicObject)this.getModel().getValue("period");
                if (period != null) {
                    checkParamJs.accumulate("period", period.getLong("id"));
                    checkParamJs.accumulate("startDate", TimeUtils.formatDate(period.getDate("begindate"), "yyyy-MM-dd HH:mm:ss"));
                    checkParamJs.accumulate("endDate", TimeUtils.formatDate(period.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));
                }

                checkParamJs.accumulate("checkway", checkWay.getValue());
                Set<Long> entryCostCenterIds = new HashSet(16);
                Set<Long> costObjectIds = this.getCostObjectIdForCheck(entryCostCenterIds);
                checkParamJs.accumulate("entrycostcenters", entryCostCenterIds);
                checkParamJs.accumulate("costobjects", costObjectIds);
                return checkParamJs.toString();
            }
        }
    }

    /**
     * Returns the cost object ids in scope and adds the distinct cost centers of those objects to
     * the caller's set. It returns null, and leaves the set untouched, when getCalcDataArgs has no
     * scope.
     */
    private Set<Long> getCostObjectIdForCheck(Set<Long> entryCostCenterIds) {
        CalcDataArgs args = this.getCalcDataArgs();
        if (args == null) {
            return null;
        } else {
            Set<Long> costobjectIds = FinishCalcHelper.getWipCostObject(args);
            QFilter filter = new QFilter("id", "in", costobjectIds);
            DataSet csDataSet = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "costcenter", filter.toArray(), null).distinct();
            Iterator<Row> rows = csDataSet.iterator();

            while(rows.hasNext()) {
                Row row = rows.next();
                entryCostCenterIds.add(row.getLong("costcenter"));
            }

            return costobjectIds;
        }
    }

    /**
     * Collects cost object ids from the basic scope query and counts cost objects per cost center,
     * using the cost center as a string key. For example, rows with cost centers 5, 5 and 7
     * produce {"5": 2, "7": 1}. With no data, an empty set is returned and the map is left
     * unchanged.
     */
    private Set<Object> getCostObjectId(Map<String, Long> ccAndcoInfos) {
        Set<Object> costObjectIds = new HashSet(16);
        DataSet data = this.getData(false);
        if (data == null) {
            return costObjectIds;
        } else {
            Iterator<Row> rows = data.iterator();

            while(rows.hasNext()) {
                Row row = rows.next();
                costObjectIds.add(row.getLong("costobject"));
                Long cbCount = ccAndcoInfos.get(row.getString("costcenter"));
                if (cbCount == null) {
                    cbCount = 0L;
                }

                ccAndcoInfos.put(row.getString("costcenter"), cbCount + 1L);
            }

            return costObjectIds;
        }
    }

    private Map<Object, Object> getCheckResult() {
        Map<Object, Object> result = new HashMap();
        String checkParam = this.buildCheckParam(ScaCheckerWayEnum.CHECKERWAY_BEFORECALC);
        if (StringUtils.isEmpty(checkParam)) {
            return result;
        } else {
            QFilter qfType = new QFilter("type", "=", "1");
            DynamicObject checkConfig = QueryServiceHelper.queryOne("sca_checkconfig", "id checkConfigId,taskconfig.id taskconfigId", new QFilter[]{qfType});
            if (checkConfig == null) {
                return result;
            } else {
                JSONObject checkParamJs = JSONObject.fromObject(checkParam);
                checkParamJs.accumulate("taskRecordId", WipCalcCheck.TASKID);
                checkParamJs.accumulate("checkConfigId", checkConfig.getString("checkConfigId"));
                Long checkResultId = CheckHelper.doCheck(checkParamJs.toString());
                Long[] checkItemId = new Long[]{WipCalcCheck.PLANNEDOUTPUTBILLAUDIT, WipCalcCheck.FACTNEDOUTPUTBILLAUDIT, WipCalcCheck.MATUSECOLLECTAUDIT, WipCalcCheck.RESOURCEUSEBILLAUDIT, WipCalcCheck.MFGFEEBILLAUDIT, WipCalcCheck.MATALLOCSTD, WipCalcCheck.MFGFEEALLOCSTD, WipCalcCheck.PLANNEDOUTPUTBILLMAT, WipCalcCheck.RESOURCEUSEPRICE};
                result.put("checkResultId", checkResultId);
                result.put("isCalc", CheckHelper.getCheckResult(checkResultId, checkItemId));
                return result;
            }
        }
    }

    /**
     * Cancels the toolbar event and shows an error when no org is chosen or when the current user
     * lacks the given permission item for that org on "sca_wipcalwizards".
     */
    private void isHasPermission(BeforeItemClickEvent evt, String permItem) {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请先填写核算组织。", "WipCalWizards_11", "macc-sca-form", new Object[0]));
        } else {
            boolean flag = PermissionHelper.checkOrgPermission(Long.valueOf(RequestContext.get().getUserId()), org.getLong("id"), "sca_wipcalwizards", permItem);
            if (!flag) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有此操作的功能权限，请联系管理员。", "WipCalWizards_12", "macc-sca-form", new Object[0]));
            }

        }
    }

    /**
     * For a multi-factory org, shows the manufacturing org field and preselects every production
     * org the user is permitted. If that list is empty, the existing value is kept. Any other
     * case, including no org, hides and clears the field.
     */
    private void setManuorg() {
        Object accountorg = this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long)((DynamicObject)accountorg).getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
            List<Long> manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long)((DynamicObject)accountorg).getPkValue(), this.getBillEntityId(), CALC_PERM, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            if (!CadEmptyUtils.isEmpty(manuIdList)) {
                this.getModel().setValue("manuorg", manuIdList.toArray());
            }
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
            this.getModel().setValue("manuorg", null);
        }

    }
}
