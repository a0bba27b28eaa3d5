/*
 * Drives a wizard form for finished-product cost calculation: it fills header defaults, restricts
 * the pickers, and rebuilds the "entryentity" scope grid from the finished cost objects of the
 * chosen org, cost account and period, joined with their planned and completed quantities. Binding
 * the data and changing org, cost account, cost center or manufacturing org each call
 * initCalcScope, which the calcScopeiniting flag keeps from running inside itself. After a
 * successful "calc" or "check" operation, conditionValidator checks the header and buildCalcParam
 * turns the model into JSON. Calc then takes a mutex lock and starts a task, while check opens a
 * check-setting form. Rate ranges and cost centers are kept in a per-user record, loaded on bind
 * and saved after a calc starts.
 */
package kd.macc.sca.formplugin.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.enums.ScaCheckerWayEnum;

import net.sf.json.JSONObject;

public class FinishCalWizardsEditPlugin extends AbstractBillPlugIn {

    protected static final Log logger = LogFactory.getLog(FinishCalWizardsEditPlugin.class);

    /**
     * Set to true for the whole run of initCalcScope and reset in its finally block, so any nested
     * call made while the grid is rebuilding returns at once instead of starting a second rebuild.
     */
    private boolean calcScopeiniting = false;
    // 权限项
    private static final String CALC_PERM = "4730fc9f000025ae";

    /**
     * Entity name of the bound form's model, passed as the entity key to the permission lookups
     * together with CALC_PERM.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 重写注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The accounting-org picker only lists orgs for which the user holds CALC_PERM on this
        // entity and app.
        BasedataEdit orgControl = (BasedataEdit) this.getControl("org");
        orgControl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // 已分配角色中核算组织
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId(), CALC_PERM);
            QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
            // setFilter replaces the list's filter rather than appending to the existing QFilters.
            listFilterParameter.setFilter(orgIdsFilter);
        });

        //成本对象过滤：排除已选的成本对象，且限定在完工范围内
        BasedataEdit costObjectEdit = (BasedataEdit) this.getControl("costobject");
        // Cost object picker: each time it opens, both filters are rebuilt from the current grid
        // and header, so the offered list follows the latest selections.
        costObjectEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            List<Long> selectedCostObjectIds = new ArrayList<>();
            DynamicObjectCollection costObjectinfos = this.getModel().getEntryEntity("entryentity");
            // Ids are only collected while the grid holds fewer than 1000 rows; at 1000 rows or
            // more the loop body never runs and the "not in" list stays empty.
            for (int index = 0; index < costObjectinfos.size() && costObjectinfos.size() < 1000; index++) {
                DynamicObject rowobject = costObjectinfos.get(index);
                DynamicObject costObjectInfo = rowobject.getDynamicObject("costobject");
                if (!CadEmptyUtils.isEmpty(costObjectInfo)) {
                    selectedCostObjectIds.add(costObjectInfo.getLong("id"));
                }
            }
            // Excluding ids already in the grid stops the same cost object from being chosen for
            // two rows.
            QFilter selectedCostObjectFilter = new QFilter("id", "not in", selectedCostObjectIds.toArray());
            filters.add(selectedCostObjectFilter);

            // Same range initCalcScope uses to fill the grid, so picks stay inside the finished
            // scope for the current org, cost account, period, cost centers and manufacturing
            // orgs.
            Set<Long> costObjectSet = getCostObjectRange();
            QFilter costObjectRangeFilter = new QFilter("id", "in", costObjectSet);
            filters.add(costObjectRangeFilter);
            filterParameter.setQFilters(filters);
        });

        //成本中心过滤带出：成本中心表（cal_costcenter）的负责组织=生产运营 且 核算组织=核算组织
        BasedataEdit center = (BasedataEdit) this.getControl("costcenter");
        // Cost center picker: filters are added to the list's existing QFilters, not put in their
        // place.
        center.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("accountorg", "!=", 0L));//排除成本中心无核算组织的数据
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                // Master ids of the selected manufacturing orgs are passed with the org id, so the
                // helper's filter takes account of them.
                List<Long> manuOrgList = new ArrayList<>(this.getManuorgSet());
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(org.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId());
                qList.add(costCenterIdFilter);
            }
            // The orgduty condition equal to 4 is added whether or not an org is selected.
            qList.add(new QFilter("orgduty", "=", 4L));
        });

        //成本账簿
        BasedataEdit costAccount = (BasedataEdit) this.getControl("costaccount");
        // Cost account picker: without an org it shows a tip and cancels the picker. Otherwise it
        // limits the list to cost accounts that have ended initialization for the org under "sca".
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FinishCalWizardsEditPlugin_0", "macc-sca-form"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            filters.add(StartCostHelper.getEndInitCostAccountIdsFilter((Long) org.getPkValue(), "sca"));
        });

        BasedataEdit manuOrg = (BasedataEdit) this.getControl("manuorg");
        // Manufacturing-org picker: with an org it lists only the production orgs the user may use
        // under CALC_PERM for that org and returns early. Otherwise it falls through to the tip
        // and cancels.
        manuOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            List<Long> manuIdList = Lists.newArrayList();
            if (org != null) {
                manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId(), CALC_PERM, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                qList.add(new QFilter("id", "in", manuIdList));
                return;
            }
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FinishCalWizardsEditPlugin_0", "macc-sca-form"));
            beforeF7SelectEvent.setCancel(true);
        });

    }

    /**
     * Makes manufacturing org visible and mandatory when the selected org has multi-factory
     * enabled. Otherwise it clears, hides and relaxes it. With no org it changes nothing.
     */
    private void initCalpolicy() {
        DynamicObject dyo = (DynamicObject) this.getModel().getValue("org");
        if (dyo != null) {
            BasedataEdit manuorgEdit = (BasedataEdit) this.getControl("manuorg");
            if (OrgHelper.isOrgEnableMultiFactory(dyo.getLong("id"))) {
                manuorgEdit.setMustInput(true);
                this.getView().setVisible(true, "manuorg");
            } else {
                manuorgEdit.setMustInput(false);
                this.getModel().setValue("manuorg", null);
                this.getView().setVisible(false, "manuorg");
            }
        }
    }

    /**
     * 数据分录绑定， 默认根据条件取数
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The order matters: initCondition sets org, cost account, period and currency first.
        // initCalpolicy and setManuorg depend on the org. loadUserSetting compares the stored org
        // with the current one. initCalcScope runs last because it needs org, cost account and
        // period.
        super.beforeBindData(e);

        //默认值处理
        initCondition();
        initCalpolicy();
        //如果参数设置了默认值，根据默认值填充
        loadUserSetting();
        setManuorg();

        //计算范围分录提取
        initCalcScope();
    }

    /**
     * 当属性值发生变化
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Each property name sends control to a fixed chain of refreshes, most of them ending in
        // initCalcScope so the grid matches the new header.
        String proName = e.getProperty().getName();
        switch (proName) {
            case "org":
                // initCondition keeps the newly chosen org, because getDefaultOrg returns the org
                // already in the model, and then derives cost account, period and currency from it
                // before the grid is rebuilt.
                initCondition();
                initCalpolicy();
                setManuorg();
                initCalcScope();
                break;
            case "costaccount":
                // Fills the org only when it is empty, then refreshes currency and the current
                // period before the scope is rebuilt.
                setOrgByCostAccount();
                setCurrency();
                setPeriod();
                initCalcScope();
                break;
            case "costobject":
                // Clearing a cost object in a row leaves that row's other columns as they are.
                // Only a non-null new value fills them.
                if(e.getChangeSet()[0].getNewValue() != null){
                    setRelatedInfo(e);
                }
                break;
            case "costcenter":
                // When more than 30 cost centers are picked, the old value is written back and the
                // grid is not rebuilt.
                if(isOverMaxNum(e)){
                    this.getView().showMessage(ResManager.loadKDString("多选框不能选择超过30个。", "FinishCalWizardsEditPlugin_1", "macc-sca-form"));
                    break;
                }
                initCalcScope();
                break;
            case "manuorg":
                initCalcScope();
                break;
            default:
                break;
        }
    }

    /**
     * Looks only at the first change in the set. If its new multi-select value holds more than 30
     * entries, it writes the old value back and returns true. For example, 31 entries are reverted
     * and return true, while exactly 30 return false.
     */
    private boolean isOverMaxNum(PropertyChangedArgs e){
        if(e.getChangeSet() != null && e.getChangeSet()[0] != null){
            DynamicObjectCollection dyColl = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            if(dyColl != null && dyColl.size() > 30){
                this.getView().getModel().setValue(e.getProperty().getName(),e.getChangeSet()[0].getOldValue());
                return true;
            }
        }
        return false;
    }

    /**
     * 事件后处理
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing or failed result ends here, so calculation or checking only starts after its
        // operation has succeeded.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        switch (args.getOperateKey()) {
            case "calc":
                doCalc();
                break;
            case "check":
                doCheck();
                break;
            default:
                break;
        }
    }

    /**
     * Collects the masterid of each selected manufacturing org from the multi-select rows, so
     * duplicates collapse. A null collection gives an empty set, which getCostObjectRange passes
     * on as "no restriction".
     */
    private Set<Long> getManuorgSet() {
        Set<Long> manuorgSet = new HashSet<>(16);
        DynamicObjectCollection manuorgs = this.getModel().getDataEntity().getDynamicObjectCollection("manuorg");
        if (manuorgs == null) {
            return manuorgSet;
        }
        for (DynamicObject row : manuorgs) {
            DynamicObject manuOrgDyn = row.getDynamicObject("fbasedataid");
            manuorgSet.add(manuOrgDyn.getLong("masterid"));
        }
        return manuorgSet;
    }


    /**
     * 填充值
     */
    private void initCalcScope() {
        logger.info("initCalcScope 0");
        // A nested call made while a rebuild is running returns here without touching the grid.
        if (calcScopeiniting) {
            return;
        }
        try {
            calcScopeiniting = true;
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // If org, cost account or period is missing, the method returns before the grid is
            // cleared, so the old rows stay, and the finally block still resets the flag.
            if (CadEmptyUtils.isEmpty(org)) {
                return;
            }
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                return;
            }
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            if (period == null) {
                return;
            }
            // Bulk loading happens between beginInit and endInit, and updateView afterwards
            // redraws the grid once.
            this.getModel().beginInit();
            logger.info("initCalcScope entryentity");
            // All rows are removed before the refill, so cost objects from an earlier scope do not
            // remain next to the new ones.
            this.getModel().deleteEntryData("entryentity");

            logger.info("initCalcScope getCostObjectRange");
            Set<Long> costObjectSet = getCostObjectRange();

            logger.info("initCalcScope getCostObjectRelateInfo");
            // The DataSet is closed by try-with-resources once the rows have been copied or the
            // blank row added.
            try (DataSet calcDataSet = getCostObjectRelateInfo(costObjectSet)) {
                if (calcDataSet == null || calcDataSet.isEmpty()) {
                    // When no data comes back, one blank row is created rather than leaving the
                    // grid with no rows.
                    this.getModel().batchCreateNewEntryRow("entryentity", 1);
                } else {
                    TableValueSetter vs = getTableValueSetter();
                    IDataModel dataModel = this.getModel();
                    AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
                    for (Row row : calcDataSet) {
                        // Values must be placed in the same order as the fields in
                        // getTableValueSetter: costcenterid goes to subcostcenter, costobjectid to
                        // costobject, matmasterid to matnumber, then baseunit, auxpty, qty to
                        // planyqyt and totalinqty to factnedqty.
                        Object[] container = new Object[vs.getFields().size()];
                        int index = 0;
                        container[index++] = row.get("costcenterid");
                        container[index++] = row.get("costobjectid");
                        container[index++] = row.get("matmasterid");
                        container[index++] = row.get("baseunit");
                        container[index++] = row.get("auxpty");
                        container[index++] = row.getBigDecimal("qty");
                        container[index++] = row.getBigDecimal("totalinqty");
                        vs.addRow(container);
                        // Rows are flushed in batches of 1000 and a fresh setter is started for
                        // each. For example, 2500 rows give two batches of 1000 here and a last
                        // batch of 500 below.
                        if (vs.getCount() >= 1000) {
                            model.batchCreateNewEntryRow("entryentity", vs);
                            vs = getTableValueSetter();
                        }

                    }

                    // Flushes the final partial batch. A count that is an exact multiple of 1000
                    // leaves nothing here.
                    if (vs.getCount() > 0) {
                        model.batchCreateNewEntryRow("entryentity", vs);
                    }
                }
            }
            logger.info("initCalcScope createNewEntryRow");
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        } finally {
            calcScopeiniting = false;
        }
        logger.info("initCalcScope end");
    }

    /**
     * Builds the column layout for bulk row creation. Its field order is the contract the
     * container array in initCalcScope follows.
     */
    private TableValueSetter getTableValueSetter() {
        TableValueSetter vs = new TableValueSetter();
        vs.addField("subcostcenter");
        vs.addField("costobject");
        vs.addField("matnumber");
        vs.addField("baseunit");
        vs.addField("auxpty");
        vs.addField("planyqyt");
        vs.addField("factnedqty");
        return vs;

    }

    /**
     * 设置默认条件
     */
    private void initCondition() {
        logger.info("initCondition");
        // Returns the current org's masterid when one is set, so this setValue mostly keeps the
        // org. It falls back to the request org when that is an accounting org, and to 0
        // otherwise.
        Long accountOrgId = getDefaultOrg();
        this.getModel().setValue("org", accountOrgId);

        boolean flag = false;
        // With no matching cost account, the dependent fields cost account, period, currency and
        // manufacturing org are all cleared, so no stale values stay from another org.
        Long costAccountId = getCostAccountByAccountOrg(accountOrgId);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            flag = true;
            this.getModel().setValue("costaccount", costAccountId);
        } else {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("currency", null);
            this.getModel().setValue("manuorg", null);
        }

        if (flag) {
            // 默认当前期间
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            this.getModel().setValue("period", currentPeriod.getLong("id"));
            setCurrency();
        }
    }

    /**
     * 根据核算组织获取成本账簿
     *
     * @param accountOrgId
     * @return
     */
    private Long getCostAccountByAccountOrg(Long accountOrgId) {
        //带出成本账簿：取核算组织已启用且已结束初始化的成本账簿，多个时取主账簿，否则为空
        QFilter calorg = new QFilter("org", "=", accountOrgId);
        QFilter appnum = new QFilter("appnum", "=", AppIdHelper.getCurAppNum(this.getView()));
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", true);
        isStartStdCostFilter.and("entryentity.isinit", "=", true);
        // Reads enabled and initialized cost accounts from the start records of this org and app.
        // The query returns one row per matching entry.
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
                new QFilter[]{calorg, isStartStdCostFilter, appnum});
        Long costaccountId = null;
        // Exactly one row gives that account. With several rows, the first one flagged as main
        // account wins, and null results when none is flagged. Zero rows also give null.
        if (costAccounts.size() == 1) {
            costaccountId = costAccounts.get(0).getLong("costaccount");
        } else if (costAccounts.size() > 1) {
            for (DynamicObject costAccount : costAccounts) {
                if (costAccount.getBoolean("ismainaccount")) {
                    costaccountId = costAccount.getLong("costaccount");
                    break;
                }
            }
        }
        return costaccountId;
    }

    /**
     * 根据用户获取默认核算组织
     *
     * @return
     */
    private Long getDefaultOrg() {
        // A value already in the model wins, so re-running initCondition keeps the user's org.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            return org.getLong("masterid");
        }
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // 当前组织是否为核算组织
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isaccount) {
            return currentOrgId;
        }
        // 0 is returned when the request org lacks the checked function, and initCondition writes
        // it into the org field as is.
        return 0L;
    }

    /**
     * 执行计算
     */
    private void doCalc() {
        // The minrate check and conditionValidator come first. Any failure has already shown its
        // message or opened the task record, so the method simply returns.
        if (!calcParaValidator()) {
            return;
        }

        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        String orgName = org.getLocaleString("name").getLocaleValue();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        Long costTypeId = costAccount.getLong("id");
        // Each selected manufacturing org is checked for a closed period. The first closed one
        // stops the calculation. With none selected, no closed check runs.
        Set<Long> manuorgSet = getManuorgSet();
        if (!CadEmptyUtils.isEmpty(manuorgSet)) {
            for (Long manuOrgId : manuorgSet) {
                if (CostCloseAccountHelper.checkIsCloseAccount(org.getLong("id"), manuOrgId, costTypeId, this.getModel().getDataEntity().getDynamicObject("period").getLong("id"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前期间已关账，不允许进行期末成本计算。", "FinishCalWizardsEditPlugin_2", "macc-sca-form"));
                    return;
                }
            }
        }

        // The multi-factory flag and the manufacturing-org set form part of the mutex key, so the
        // lock taken below and the release in the catch use the same key.
        boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costTypeId);
        boolean locked = false;
        try {
            String calcParam = buildCalcParam(ScaCheckerWayEnum.CHECKERWAY_BEFORECALC);

            // buildCalcParam returns null when the grid yields no cost objects. That ends the
            // calculation before any lock is taken.
            if (CadEmptyUtils.isEmpty(calcParam)) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有符合条件的成本对象，不能继续完工结算。", "FinishCalWizardsEditPlugin_3", "macc-sca-form"));
                return;
            }

            JSONObject calcParamJs = JSONObject.fromObject(calcParam);

            // The task config id and the check config id both come from FinshCalcCheck constants.
            // The check id is added to the already-built JSON.
            Long calcTaskConfigId = FinshCalcCheck.CALCTASKID;
            calcParamJs.accumulate("checkConfigId", FinshCalcCheck.CALCCHECKCONFIGID);
            // A non-empty result means the key is already held. The message is a format string
            // that receives the org name through %s.
            String lockErrStr = CalcMutexHelper.checkMutexAndLock("finish", enableMulFactory, costTypeId, manuorgSet);
            if (StringUtils.isNotEmpty(lockErrStr)) {
                this.getView().showErrorNotification(String.format(lockErrStr, orgName));
                return;
            }
            // Set only after the lock succeeds, so the catch releases only a lock this call took.
            locked = true;
            // 调用统一任务开启方法
            TaskHelper.startTask(this.getView(), this.getModel(), calcTaskConfigId, calcParamJs.toString(), "2");
            //保存条件设置
            saveUserSetting();
        } catch (Exception e) {
            // Any failure after the lock was taken, including in startTask, releases the lock for
            // the same key; a failure before that leaves the key alone, as another calculation may
            // hold it. Either way it rethrows as a business exception with the original message.
            // saveUserSetting logs its own errors, so those never land here.
            if (locked) {
                // Released with the same arguments used to take the lock, so the same key is
                // freed.
                CalcMutexHelper.releaseMuteFromSet("finish", enableMulFactory, costTypeId, manuorgSet);
            }
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 执行合法性检查
     */
    private void doCheck() {
        // Uses the same header checks as calc but takes no lock and starts no task. It only opens
        // a setting form with the built parameter.
        if (!checkParaValidator()) {
            return;
        }
        String checkParam =buildCalcParam(ScaCheckerWayEnum.CHECKERWAY_ONlY);

        // A null parameter means the grid held no cost objects, and the user is told so.
        if (CadEmptyUtils.isEmpty(checkParam)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有符合条件的成本对象，不能继续合法性检查。", "FinishCalWizardsEditPlugin_4", "macc-sca-form"));
            return;
        }
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("cad_checktasksetting");
        // Check type 2, the JSON parameter and the wizard's entity name tell the check-setting
        // form which calculation to check.
        lsp.setCustomParam("checktype", 2);
        lsp.setCustomParam("calcParam", checkParam);
        // 结算类型
        lsp.setCustomParam("calType", "sca_finishcalwizards");
        lsp.setCaption(ResManager.loadKDString("完工产品结算合法性检查", "FinishCalWizardsEditPlugin_5", "macc-sca-form"));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }

    /**
     * Builds the calculation parameter from the model. On a fresh JSONObject each accumulate adds
     * a new key with a single value. Org, cost account and currency are dereferenced directly, so
     * callers validate them first. Returns null when the grid yields no cost objects.
     */
    private String buildCalcParam(ScaCheckerWayEnum checkWay) {
        JSONObject calcParamJs = new JSONObject();

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The JSON carries master ids for org, cost account and currency, while the permission
        // lookup below uses the org's own id.
        calcParamJs.accumulate("org", org.getLong("masterid"));

        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        calcParamJs.accumulate("costaccount", costAccount.getLong("masterid"));

        String calcVersion = (String) this.getModel().getValue("calcversion");
        calcParamJs.accumulate("calcVersion", calcVersion);

        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (period != null) {
            // The period dates are formatted as "yyyy-MM-dd HH:mm:ss" strings. Without a period,
            // all three period keys are left out.
            calcParamJs.accumulate("period", period.getLong("id"));
            calcParamJs.accumulate("startDate", TimeUtils.formatDate(period.getDate("begindate"), "yyyy-MM-dd HH:mm:ss"));
            calcParamJs.accumulate("endDate", TimeUtils.formatDate(period.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));
        }

        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        calcParamJs.accumulate("currencyId", currency.getLong("masterid"));

        Set<Long> costCenterSet = getCostCenterSet();
        Set<Long> manuorgSet = getManuorgSet();
        // manuOrgIds holds the user's selection, while manuOrgList holds every production org the
        // user may use under CALC_PERM for this org.
        calcParamJs.accumulate("manuOrgIds", manuorgSet);
        List<Long> manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId(), CALC_PERM, this.getView().getFormShowParameter().getAppId());
        calcParamJs.accumulate("manuOrgList", manuIdList);
        calcParamJs.accumulate("costcenters", costCenterSet);
        // entrycostcenters is always sent as an empty set.
        calcParamJs.accumulate("entrycostcenters", new HashSet(1));

        // Cost objects come from the grid rows, not from the computed range, so rows the user
        // edited or added decide what is calculated.
        Set<Long> calcCostObjects = getCostObjectIds();
        if (CadEmptyUtils.isEmpty(calcCostObjects)) {
            return null;
        }
        calcParamJs.accumulate("costobjects", calcCostObjects);
        //计算成本中心、成本对象信息
        Map<String, Long> ccAndCoInfos = getCCAndCoInfos();
        calcParamJs.accumulate("ccAndCoInfos", ccAndCoInfos);
        calcParamJs.accumulate("checkway", checkWay.getValue());
        calcParamJs.accumulate("matCalType", "3");
        calcParamJs.accumulate("mfgCalType", "4");
        // Cost type is derived from the cost account's master id through the mutex helper, the
        // same helper that keys the lock in doCalc.
        calcParamJs.accumulate("costtypeid", CalcMutexHelper.getCostTypeIdBy((Long) costAccount.getLong("masterid")));
        // 设置差异率范围
        calcParamJs.accumulate("maxDiffRate", this.getModel().getValue("maxrate"));
        calcParamJs.accumulate("minDiffRate", this.getModel().getValue("minrate"));
        return calcParamJs.toString();
    }

    /**
     * 获取成本中心
     *
     * @return
     */
    private Set<Long> getCostCenterSet() {
        // Master ids of the header's selected cost centers. An empty or missing selection gives an
        // empty set, which is sent as "costcenters".
        Set<Long> costCenterSet = Sets.newHashSet();
        DynamicObjectCollection costCenters = (DynamicObjectCollection) this.getModel().getValue("costcenter");
        if (!CadEmptyUtils.isEmpty(costCenters)) {
            for (DynamicObject row : costCenters) {
                DynamicObject costcenter = row.getDynamicObject("fbasedataid");
                costCenterSet.add(costcenter.getLong("masterid"));
            }
        }
        return costCenterSet;
    }

    /**
     * 获取成本对象
     *
     * @return
     */
    private Set<Long> getCostObjectIds() {
        // Returns null for an empty grid, which makes buildCalcParam return null. Otherwise it
        // returns the ids of rows that have a cost object, with duplicates collapsed and blank
        // rows skipped.
        Set<Long> ids = new HashSet<>();
        DynamicObjectCollection costobjectinfos = this.getModel().getEntryEntity("entryentity");
        if (!CadEmptyUtils.isEmpty(costobjectinfos)) {
            for (int index = 0; index < costobjectinfos.size(); index++) {
                DynamicObject rowobject = costobjectinfos.get(index);
                DynamicObject costobjectitem = rowobject.getDynamicObject("costobject");
                if (costobjectitem != null) {
                    ids.add(costobjectitem.getLong("id"));
                }
            }
            return ids;
        }
        return null;
    }

    /**
     * 获取成本中心、成本对象信息
     *
     * @return
     */
    private Map<String, Long> getCCAndCoInfos() {

        // Counts grid rows per cost center masterid string. Rows with centers A, A, B give {A=2,
        // B=1}. Rows without a cost center are skipped, and a row is counted whether or not it has
        // a cost object.
        Map<String, Long> ccAndcoInfos = new HashMap<>();
        DynamicObjectCollection costobjectinfos = this.getModel().getEntryEntity("entryentity");
        if (!CadEmptyUtils.isEmpty(costobjectinfos)) {
            for (int index = 0; index < costobjectinfos.size(); index++) {
                DynamicObject rowobject = costobjectinfos.get(index);
                DynamicObject costcenteritem = rowobject.getDynamicObject("subcostcenter");
                if (!CadEmptyUtils.isEmpty(costcenteritem)) {
                    if (!ccAndcoInfos.containsKey(costcenteritem.getString("masterid"))) {
                        ccAndcoInfos.put(costcenteritem.getString("masterid"), 1L);
                    } else {
                        Long costObjectCount = ccAndcoInfos.get(costcenteritem.getString("masterid"));
                        costObjectCount += 1L;
                        ccAndcoInfos.put(costcenteritem.getString("masterid"), costObjectCount);
                    }
                }
            }
        }
        return ccAndcoInfos;
    }


    /**
     * 获取成本中心ID集合
     *
     * @param costcenters
     * @return
     */
    private List<Long> getCostCenterIds(DynamicObjectCollection costcenters) {
        // Unlike getCostCenterSet, this keeps order and duplicates. It iterates the collection
        // directly, with no empty check.
        List<Long> costCenterIds = new ArrayList<>();
        for (DynamicObject row : costcenters) {
            DynamicObject costcenter = row.getDynamicObject("fbasedataid");
            costCenterIds.add(costcenter.getLong("masterid"));
        }
        return costCenterIds;
    }


    /**
     * 设置币别
     */
    private void setCurrency() {
        // Currency comes from the accounting policy of the chosen cost account. With no cost
        // account or no policy, the currency field is left unchanged.
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costaccount == null) {
            return;
        }
        //核算政策
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            return;
        }
        // A policy row is expected to exist for the id, because the result is dereferenced without
        // a check.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
    }

    /**
     * 设置期间
     */
    private void setPeriod() {
        // Looks up the current period kept for this org and cost account. When no row is found,
        // the period is left as it was.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (org == null || costaccount == null) {
            return;
        }
        QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccount.getLong("id"));
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id, entry.currentperiod currentperiod", new QFilter[]{orgQF, costaccountQF});
        if (sysCtrlEntity != null) {
            this.getModel().setValue("period", sysCtrlEntity.getLong("currentperiod"));
        }
    }

    /**
     * 关联相关信息
     * @param e
     */
    private void setRelatedInfo(PropertyChangedArgs e) {
        // Fills the edited row at the change's row index from the chosen cost object: sub cost
        // center from its cost center, material and base unit from the material reloaded by
        // masterid, then auxiliary property and quantities from the same query the scope grid
        // uses.
        DynamicObject costObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if(CadEmptyUtils.isEmpty(costObject)) {
            return;
        }
        int curIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject material = costObject.getDynamicObject("material");
        DynamicObject costcenter = costObject.getDynamicObject("costcenter");
        this.getModel().setValue("subcostcenter", costcenter, curIndex);

        // The material is reloaded from cache by masterid, so its base unit can be read for the
        // row.
        material = BusinessDataServiceHelper.loadSingleFromCache(material.getLong("masterid"), "bd_material");
        this.getModel().setValue("matnumber", material, curIndex);
        this.getModel().setValue("baseunit", material.getDynamicObject("baseunit"), curIndex);
        Set<Long> costObjectIds = new HashSet<>();
        costObjectIds.add(costObject.getLong("id"));
        try (DataSet costObjectInfos = getCostObjectRelateInfo(costObjectIds)) {
            // Each returned row writes to the same grid row, so a later row would overwrite the
            // values an earlier one set.
            for (Row row : costObjectInfos) {
                this.getModel().setValue("auxpty", row.getLong("auxpty"), curIndex);
                this.getModel().setValue("factnedqty", row.getBigDecimal("totalinqty"), curIndex);
                this.getModel().setValue("planyqyt", row.getBigDecimal("qty"), curIndex);
            }
        }

    }

    /**
     * @Desc 校验核算组织、成本账簿、期间
     * @param
     * @return
     */
    private boolean conditionValidator(String operName) {
        // Checks run in a fixed order: org, cost account, period, current period, initialization,
        // non-empty grid, then rate range. The first failure shows its message, prefixed with
        // operName where formatted, and returns false.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“核算组织”。", "FinishCalWizardsEditPlugin_6", "macc-sca-form"));
            return false;
        }
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“成本账簿”。", "FinishCalWizardsEditPlugin_7", "macc-sca-form"));
            return false;
        }
        DynamicObject period = this.getModel().getDataEntity().getDynamicObject("period");
        if (period == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“核算期间”。", "FinishCalWizardsEditPlugin_13", "macc-sca-form"));
            return false;
        }

        // 期间须为核算组织和成本账簿的当前期间
        QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costAccount.getLong("id"));
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id, entry.currentperiod currentperiod", new QFilter[]{orgQF, costaccountQF});
        // If the chosen period is not the stored current period, the period is reset, the grid is
        // rebuilt for it and false is returned. The user must confirm the new scope before running
        // again. With no stored row, this check is skipped.
        if (sysCtrlEntity != null && sysCtrlEntity.getLong("currentperiod") != period.getLong("id")) {
            this.getModel().setValue("period", sysCtrlEntity.getLong("currentperiod"));
            this.initCalcScope();
            this.getView().showTipNotification(ResManager.loadKDString("“核算期间”非“成本账薄”的当前期间，刷新成当期期间并确认计算范围后再点击计算。", "FinishCalWizardsEditPlugin_14", "macc-sca-form"));
            return false;
        }

        // 成本账簿
        boolean isInit = StartCostHelper.isInit((Long) costAccount.getPkValue(), AppIdHelper.getCurAppNum(this.getView()));
        if (!isInit) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s，账簿未结束初始化。", "FinishCalWizardsEditPlugin_8", "macc-sca-form"), operName));
            return false;
        }
        // 计算范围
        if (CadEmptyUtils.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s，“核算范围”核算范围无数据。", "FinishCalWizardsEditPlugin_9", "macc-sca-form"), operName));
            return false;
        }
        BigDecimal minRate = this.getModel().getDataEntity().getBigDecimal("minrate");
        BigDecimal maxRate = this.getModel().getDataEntity().getBigDecimal("maxrate");
        // Min greater than max is rejected, while equal values pass. For example, min 0.10 and max
        // 0.05 fail.
        if (minRate.compareTo(maxRate) > 0) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s，“差异率范围”设置不正确。", "FinishCalWizardsEditPlugin_10", "macc-sca-form"), operName));
            return false;
        }
        return true;
    }

    private boolean checkParaValidator() {
        // Passes the localized operation name that prefixes every failure message from
        // conditionValidator.
        String operName = ResManager.loadKDString("合法性检查失败", "FinishCalWizardsEditPlugin_11", "macc-sca-form");
        return conditionValidator(operName);
    }

    private boolean calcParaValidator() {
        //差异率最小值若为9999999999.0000不给予计算，显示任务记录
        if ("9999999999.0000".equals(this.getModel().getValue("minrate").toString())) {
            this.openTaskRecord();
            return false;
        }
        String operName = ResManager.loadKDString("计算失败", "FinishCalWizardsEditPlugin_12", "macc-sca-form");
        return conditionValidator(operName);
    }

    /**
     * Returns null when org, cost account or period is missing, or when multi-factory is on but no
     * manufacturing org is selected. Otherwise it asks FinishCalcHelper for the finished cost
     * object ids that match these arguments.
     */
    private Set<Long> getCostObjectRange() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return null;
        }
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            return null;
        }
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (period == null) {
            return null;
        }
        DynamicObjectCollection costcenters = (DynamicObjectCollection) this.getModel().getValue("costcenter");
        // The selected cost centers narrow the range. They are passed by master id.
        List<Long> costCenters = getCostCenterIds(costcenters);

        CalcDataArgs args = new CalcDataArgs();
        args.setOrgId(org.get("id"));
        args.setCostAcctId(costAccount.getPkValue());
        args.setCostCenterIds(costCenters);
        Set<Long> manuorgSet = getManuorgSet();
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (enableMulFactory && CadEmptyUtils.isEmpty(getManuorgSet())) {
            return null;
        }
        // An empty manufacturing-org set is passed as null, so a single-factory org is not
        // restricted by manufacturing org.
        args.setManuOrgIds(manuorgSet.size() > 0 ? manuorgSet : null);
        args.setPeriodId(period.get("id"));
        return FinishCalcHelper.getFinishedCostObject(args);
    }


    /**
     * Builds one row per audited cost object of the org in the given set. Planned and completed
     * quantities are attached by left joins, so cost objects with neither still appear, with nulls
     * in those columns. Returns null when org or period is missing.
     */
    private DataSet getCostObjectRelateInfo(Set<Long> costObjects) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return null;
        }
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (period == null) {
            return null;
        }

        long start = System.currentTimeMillis();
        Long orgId = org.getLong("masterid");
        // 已审核的成本对象
        QFilter coFilter = new QFilter("org", "=", orgId);
        // Only cost objects with billstatus "C" are kept. The org filter uses the org's masterid.
        coFilter.and("billstatus", "=", "C");
        coFilter.and("id", "in", costObjects);
        DataSet csDataSet = QueryServiceHelper.queryDataSet("PLANNEDOUTPUTBILL", "cad_costobject", "org,costcenter costcenterid,id costobjectid,material matmasterid,auxpty", coFilter.toArray(), null);

        // 计划产量单 按成本对象汇总计划产量，取最大计量单位
        QFilter planFilter = new QFilter("accountorg", "=", orgId);
        planFilter.and("billstatus", "=", "C");
        planFilter.and("appnum", "=", this.getView().getFormShowParameter().getAppId());
        planFilter.and("costobject", "in", costObjects);
        // Planned output bills dated up to the period end count. Bills from later periods are left
        // out of the planned quantity.
        planFilter.and("bizdate", "<=", period.getDate("enddate"));
        DataSet plannedDataSet = QueryServiceHelper.queryDataSet("PLANNEDOUTPUTBILL", "cad_plannedoutputbill", "costobject,baseunit,qty", planFilter.toArray(), null);
        // Per cost object the planned quantity is summed and the largest base unit id is kept. Two
        // bills of 10 and 5 give qty 15 with one unit.
        plannedDataSet = plannedDataSet.groupBy(new String[]{"costobject"}).max("baseunit").sum("qty").finish();
        // The first array keeps the left-hand columns and the second takes baseunit and qty from
        // the planned side. The result's column names must match the names initCalcScope reads.
        csDataSet = csDataSet.leftJoin(plannedDataSet).on("costobjectid", "costobject").select(new String[]{"org", "costcenterid", "costobjectid", "matmasterid", "auxpty"}, new String[]{"baseunit", "qty"}).finish();

        // 累计完工入库
        QFilter factFilter = new QFilter("org", "=", orgId);
        factFilter.and("appnum", "=", this.getView().getFormShowParameter().getAppId());
        factFilter.and("entryentity.costobject", "in", costObjects);
        factFilter.and("billstatus", "=", "C");//已生效
        // Completed quantity is the total of all effective output entries booked up to the period
        // end, not only those of this period.
        factFilter.and("bookdate", "<=", period.getDate("enddate"));//记账日期不晚于当前期间结束日期
        DataSet factnedDataSet = QueryServiceHelper.queryDataSet("FACTNEDOUTPUTBILL", "cad_factnedoutputbill", "entryentity.costobject costobject,entryentity.qty totalinqty", factFilter.toArray(), null);
        // Summed per cost object so the following join adds at most one totalinqty per row.
        factnedDataSet = factnedDataSet.groupBy(new String[]{"costobject"}).sum("totalinqty").finish();
        csDataSet = csDataSet.leftJoin(factnedDataSet).on("costobjectid", "costobject").select(new String[]{"org", "costcenterid", "costobjectid", "matmasterid", "baseunit", "auxpty", "qty"}, new String[]{"totalinqty"}).finish();

        // Logs the elapsed milliseconds spent building the scope data.
        logger.info("完工计算-获取完工范围对应的计划和完工数量：{}", System.currentTimeMillis() - start);
        return csDataSet;
    }

    // 加载用户设置
    private void loadUserSetting() {
        // Reads this user's saved record. A missing record or a blank rate string ends loading,
        // and in that case the stored condition is not read either.
        String userId = RequestContext.get().getUserId();
        QFilter[] filters = new QFilter[]{new QFilter("user", "=", Long.valueOf(userId))};
        DynamicObject userDataRecord = QueryServiceHelper.queryOne("cad_userdatarecord", "finishcalwizardsrate,condition", filters);
        if (userDataRecord == null || userDataRecord.getString("finishcalwizardsrate").trim().isEmpty()) {
            return;
        }
        String rate = userDataRecord.getString("finishcalwizardsrate");
        // The rates are stored as "min,max". For example, "0.05,0.20" sets minrate 0.05 and
        // maxrate 0.20. Any other number of parts leaves both rates unchanged.
        String[] rates = rate.split(",");
        int length = 2;
        if (rates.length == length) {
            this.getModel().setValue("minrate", rates[0]);
            this.getModel().setValue("maxrate", rates[1]);
        }

        String jsonStr = userDataRecord.getString("condition");
        if (StringUtils.isNotEmpty(jsonStr)) {
            Map<String, Object> map = CadUserDataRecordHelper.fromJSONString(jsonStr);
            if (map.get("orgId") != null) {
                Long orgId = (Long) map.get("orgId");
                DynamicObject orgDyo = (DynamicObject) this.getModel().getValue("org");
                // Saved cost centers are applied only when the saved org id equals the current
                // org's id, so centers from another org are never restored.
                if (orgDyo != null && orgDyo.getLong("id") == orgId) {
                    if (map.get("costCenterIds") != null) {
                        List<Long> ids = (List<Long>) map.get("costCenterIds");
                        if (ids.size() > 0) {
                            // The cost center value is set only when the saved list is non-empty.
                            this.getModel().setValue("costcenter", ids.toArray());
                        }
                    }
                }
            }
        }
    }

    // 保存用户设置
    private void saveUserSetting() {
        try {
            // Stores "min,max" and a JSON condition of org id, cost centers and manufacturing
            // orgs. An existing record is updated and otherwise a new one is created. Any
            // exception is logged and swallowed, so a save failure never breaks an already started
            // calculation.
            BigDecimal minRate = this.getModel().getDataEntity().getBigDecimal("minrate");
            BigDecimal maxRate = this.getModel().getDataEntity().getBigDecimal("maxrate");
            if (minRate == null || maxRate == null) {
                return;
            }
            String finishCalWizardsRate = String.format("%s,%s", minRate.toString(), maxRate.toString());
            QFilter[] filters = new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())};
            DynamicObject idInfo = QueryServiceHelper.queryOne("cad_userdatarecord", "id", filters);
            // The stored org is the org's id, matching the id comparison in loadUserSetting.
            Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            DynamicObjectCollection costcenters = (DynamicObjectCollection) this.getModel().getValue("costcenter");
            List<Long> costCenterIds = getCostCenterIds(costcenters);
            Set<Long> manuorgSet = getManuorgSet();
            Map<String, Object> saveMap = CadUserDataRecordHelper.toMap(orgId, costCenterIds, new ArrayList<>(manuorgSet));
            String saveJson = CadUserDataRecordHelper.toJSONString(saveMap);
            if (idInfo != null) {
                DynamicObject userDataRecord = BusinessDataServiceHelper.loadSingle(idInfo.getLong("id"), "cad_userdatarecord");
                userDataRecord.set("finishcalwizardsrate", finishCalWizardsRate);
                userDataRecord.set("condition", saveJson);
                SaveServiceHelper.update(userDataRecord);
                return;
            }
            // A new record also gets a modify time and the user before it is saved.
            DynamicObject userDataRecord = BusinessDataServiceHelper.newDynamicObject("cad_userdatarecord");
            userDataRecord.set("modifytime", new Date());
            userDataRecord.set("user", RequestContext.get().getUserId());
            userDataRecord.set("finishcalwizardsrate", finishCalWizardsRate);
            userDataRecord.set("condition", saveJson);
            SaveServiceHelper.save(new DynamicObject[]{userDataRecord});
        } catch (Exception e) {
            logger.error(ResManager.loadKDString("用户数据记录保存失败。", "FinishCalWizardsEditPlugin_15", "macc-sca-form"), e);
        }
    }

    /**
     * 根据成本账簿设置核算组织
     */
    private void setOrgByCostAccount() {
        // A selected org is never overwritten. Only an empty org is filled, with the calorg of the
        // loaded cost account, or null if that account cannot be loaded.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            return;
        }
        DynamicObject account = (DynamicObject) this.getModel().getValue("costaccount");
        if (account == null) {
            return;
        }
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(account.getPkValue(), "cal_bd_costaccount");
        this.getModel().setValue("org", costAccount != null ? costAccount.getLong("calorg.id") : null);
    }

    /**
     * Opens the task record list in a new main tab. The minrate check calls it in place of running
     * a calculation.
     */
    private void openTaskRecord() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("sca_taskrecord");
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }

    /**
     * For a multi-factory org, it shows manufacturing org and defaults it to every production org
     * the user may use under CALC_PERM, leaving the value unchanged when that list is empty.
     * Otherwise it hides and clears the field.
     */
    private void setManuorg() {
        Object accountorg = this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) ((DynamicObject) accountorg).getPkValue())) {

            this.getView().setVisible(true, "manuorg");
            List<Long> manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) ((DynamicObject) accountorg).getPkValue(), this.getBillEntityId(), CALC_PERM, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            if (!CadEmptyUtils.isEmpty(manuIdList)) {
                //默认值为当前用户拥有本节点权限的所有生产组织
                this.getModel().setValue("manuorg", manuIdList.toArray());
            }
        } else {
            this.getView().setVisible(false, "manuorg");
            this.getModel().setValue("manuorg", null);
        }
    }
}
