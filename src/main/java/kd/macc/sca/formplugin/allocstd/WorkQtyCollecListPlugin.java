/*
 * Drives the list of sca_workqtycollec bills: it fills the accounting org, cost center and
 * production org filter choices, records the user's picks in the page cache, and uses those cached
 * values to scope the list query, the parameters of bills it opens, and the in-system import. The
 * page cache is the shared state: filterContainerSearchClick writes orgId, mulcostcenter,
 * costcenterId and manuorgId and then re-runs filterContainerInit so dependent choices reload;
 * setFilter, beforeShowBill, beforeItemClick and inSysImport read those keys back. The import runs
 * as a progress task that stores its result under responseInfo, which closedCallBack shows once
 * the progress form closes. After each data binding, entry quantities are re-rounded with the
 * precision and rounding mode of their base unit.
 */
package kd.macc.sca.formplugin.allocstd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.servicehelper.WorkQtyCollectServiceHelper;
import kd.macc.sca.formplugin.base.BaseManuorgListPlugin;

/**
 * 作业数量归集表列表插件
 */
public class WorkQtyCollecListPlugin extends BaseManuorgListPlugin {

    private static final Log logger = LogFactory.getLog(WorkQtyCollecListPlugin.class);
    /**
     * Kept so filterContainerSearchClick can re-run filterContainerInit with the same arguments
     * after the org or production org changes; it is null until the first init.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;

    /**
     * 系统引入回调
     */
    private static final String closeBack_importResult = "importResult";
    /**
     * True when the org filter's selected value differs from the cached orgId;
     * filterContainerSearchClick reads it to drop the previous org's production org and cost
     * center conditions.
     */
    private volatile boolean orgClick = false;
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Runs before the cache is touched, so the selected org is compared with the orgId from
        // the previous search.
        initClickEvent(args);
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        filterContainerInitArgs = args;
        // Lookup lists keep their default filter items.
        if(listShowParameter.isLookUp()){
            return;
        }
        String orgId = "";
        // Accounting orgs offered for this bill entity and app; if none come back, orgId stays
        // empty and no production orgs are loaded.
        List<ComboItem>  acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        if(!CadEmptyUtils.isEmpty(acctOrgs)){
            orgId =  getCurrOrgId(acctOrgs);
        }
        // Called even with an empty orgId, which getCostCenterByAccountOrg treats as org 0.
        List<ComboItem> costcenters = getCostCenterByAccountOrg(orgId);
        List<ComboItem> manuorgs = CadEmptyUtils.isEmpty(orgId) ? new ArrayList<>() : getManuOrgComboItemsList(Long.valueOf(orgId));

        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn ;
            String fieldName = commonFilterColumn.getFieldName();


            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // Only these three filter fields are rebuilt; each clears its old items before the new
            // list is set, and any other field keeps its own items.
            switch (fieldName){
                case "org.id":
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(acctOrgs);
                    commonFilterColumn.setDefaultValue(orgId);
                    break;

                case "costcenter.name":
                    listcomitem.clear();
                    // With a null result the cleared list is left empty, so no cost center can be
                    // picked.
                    if(costcenters != null){
                        commonFilterColumn.setComboItems(costcenters);
                    }
                    break;

                case "manuorg.name":
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(manuorgs);
                    break;
            }
        }
    }
    /**
     * Looks at the first selected value of each filter field starting with "org." and sets
     * orgClick. For example, cached "100" and selected "200" gives true, and no selection compares
     * "" and also gives true. When no orgId is cached yet, orgClick keeps its previous value.
     */
    private void initClickEvent(FilterContainerInitArgs args){
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> filterIterator = filterColumns.iterator();
        while(filterIterator.hasNext()){
            FilterColumn filterColumn = filterIterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn ;
            String fieldName = commonFilterColumn.getFieldName();

            List<Object> selectValue = (List<Object>) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(),commonFilterColumn);
            boolean selNotNull = selectValue != null && selectValue.size() > 0;
            Object defaultValue = "";
            if(selNotNull) {
                defaultValue = selectValue.get(0);
            }
            if(fieldName.startsWith("org.")) {
                String oldOrgId = this.getPageCache().get("orgId");
                if(StringUtils.isNotEmpty(oldOrgId)){
                    if (!defaultValue.equals(oldOrgId)){
                        this.orgClick = true;
                    }else{
                        this.orgClick =false;
                    }
                }
            }


        }
    }
    /**
     * 未选择生产组织且核算组织启用多工厂时，按用户有权限的生产组织过滤
     */
    protected QFilter getManuOrgQFilter() {
        // Returns null when a production org is cached, when no org is cached, or when the org
        // does not use multiple factories. Otherwise, permitted orgs [11, 12] become "manuorg in
        // [11, 12, 0]", so bills with no production org stay visible; an empty permission list
        // gives only "manuorg = 0".
        QFilter manuOrgQf = null;
        String manuOrgId = this.getPageCache().get("manuorgId");
        if (StringUtils.isEmpty(manuOrgId)) {
            String orgId = this.getPageCache().get("orgId");
            if (!StringUtils.isEmpty(orgId)) {
                Long orgIdL = Long.valueOf(orgId);
                if (OrgHelper.isOrgEnableMultiFactory(orgIdL)) {
                    List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL,
                            this.getBillEntityId());
                    if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                        userHasPermProOrgsByAccOrg.add(0L);
                        manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                    } else {
                        manuOrgQf = new QFilter("manuorg", "=", 0L);
                    }
                }
            }
        }
        return manuOrgQf;
    }

    /**
     * 获取当前单据标识
     *
     * @return 单据名称
     */
    protected String getBillEntityId() {
        // The list model's entity name, passed as the entity key to the permission, org and cost
        // center lookups.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }
    protected List<ComboItem> getManuOrgComboItemsList(Long orgId){
        return ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
    }

    /**
     * A cached orgId wins; otherwise the request's current org is used when checkOrgFunction
     * accepts it, and if not, the first accounting org. The choice is cached so later events see
     * the same org. The caller only reaches this with a non-empty list, since get(0) needs one
     * element.
     */
    private String getCurrOrgId(List<ComboItem>  acctOrgs){
        String orgId = this.getPageCache().get("orgId");
        if(orgId==null || "".equals(orgId)) {
            Long currAcctOrg = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
            if(isAccounting){
                orgId = currAcctOrg + "";
            }else{
                ComboItem comboItem = acctOrgs.get(0);
                orgId = comboItem.getValue();
            }
            this.getPageCache().put("orgId", orgId);
        }
        return orgId;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args){
        super.filterContainerSearchClick(args);
        // Removes the production org and cost center conditions before the values are read, so
        // selections made under the previous org are neither applied nor cached.
        if(orgClick){
            ClickEventHelper.deleteCustomFilter(args, "manuorg.id");
            ClickEventHelper.deleteCustomFilter(args, "costcenter.id");
        }
        Map<String, List<Map<String,List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        //获取用户查询的自定义过滤条件
        List<Map<String,List<Object>>> customfilter = filterValues.get("customfilter");
        if(customfilter==null || customfilter.isEmpty())
            return;
        String accountorgId = "";
        // Each custom filter entry holds parallel FieldName and Value lists; the value read for a
        // field is the one at the same index j.
        for(int i=0;i<customfilter.size();i++){
            Map<String,List<Object>> filter = customfilter.get(i);
            List<Object> listFieldName = filter.get("FieldName");
            List<Object> listValue = filter.get("Value");
            for (int j=0; j < listFieldName.size(); j++) {
                String fieldName = (String)listFieldName.get(j);
                switch (fieldName){
                    // An empty value ends the whole method and skips the remaining entries. A new
                    // org drops mulcostcenter and re-runs init, so the cost center and production
                    // org choices reload for that org.
                    case "org.id":
                        if(listValue==null || listValue.isEmpty()){
                            return;
                        }
                        accountorgId = (String)listValue.get(j);
                        this.getPageCache().put("orgId",accountorgId);
                        this.getPageCache().remove("mulcostcenter");
                        filterContainerInit(filterContainerInitArgs);
                        break;
                    case "costcenter.id":
                        if(listValue==null || listValue.isEmpty()){
                            return;
                        }
                        // The full selection is kept as JSON for inSysImport, while costcenterId
                        // is filled only for a single pick; for example, ["5","6"] leaves it
                        // blank. An empty selection returns early and keeps the earlier cached
                        // values.
                        this.getPageCache().put("mulcostcenter", SerializationUtils.toJsonString(listValue));
                        if(listValue.size()>1){
                            this.getPageCache().put("costcenterId","");
                        }else{
                            this.getPageCache().put("costcenterId",(String)listValue.get(j));
                        }
                        break;
                    case "manuorg.id":
                        // An empty production org clears manuorgId, so getManuOrgQFilter and
                        // inSysImport fall back to all permitted production orgs; processing then
                        // moves on to the next field.
                        if(listValue==null || listValue.isEmpty()){
                            this.getPageCache().put("manuorgId","");
                            break;
                        }
                        this.getPageCache().put("manuorgId",(String)listValue.get(j));
                        // Re-running init narrows the cost center choices, because
                        // getCostCenterByAccountOrg reads the manuorgId just cached.
                        filterContainerInit(filterContainerInitArgs);
                        break;
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("searchconfig".equals(itemKey)){
            searchConfig();
        }
    }
    private void searchConfig(){
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Without a selected row nothing opens; otherwise the selected primary keys are passed on
        // with the bill entity key.
        if (rows.size() == 0) {
            return;
        }
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "sca_workqtycollec", this.getView());
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        String key = evt.getItemKey();
        String orgId = this.getPageCache().get("orgId");
        // A new bill needs a cached accounting org, so the click is cancelled until a search or
        // init has set one.
        if("tblnew".equals(key) && StringUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("不能新增。核算组织为空", "WorkQtyCollecListPlugin_0", "macc-sca-form")));
            evt.setCancel(true);
            return;
        }
        if("sysimport".equals(key)){
            // The import starts here in beforeItemClick, not in itemClick, and the click itself is
            // not cancelled.
            inSysImport();
        }
    }

    /**
     * 内部系统引入作业数量归集表
     */
    private void inSysImport() {
        try {
            // With no cached accounting org the import silently does nothing.
            String acctOrg = this.getPageCache().get("orgId");
            if (CadEmptyUtils.isEmpty(acctOrg)) {
                return;
            }
            long accountOrgId = Long.parseLong(acctOrg);

            // 获取当前界面所选的成本中心ID
            String costCenter = this.getPageCache().get("mulcostcenter");
            // The cached cost center selection decides the scope: several ids are all parsed, a
            // single non-blank id is taken alone, and anything else leaves the list empty.
            List<Long> costCenters = new ArrayList<>(10);
            if (!CadEmptyUtils.isEmpty(costCenter)) {
                List<Object> costCenterMultiSelect = SerializationUtils.fromJsonString(costCenter, List.class);
                if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
                    costCenterMultiSelect.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
                } else if (costCenterMultiSelect.size() == 1
                        && !CadEmptyUtils.isEmpty(String.valueOf(costCenterMultiSelect.get(0)))) {
                    costCenters.add(Long.parseLong(String.valueOf(costCenterMultiSelect.get(0))));
                }
            }
            // An empty list means every enabled cost center of the org with status "C" is
            // imported.
            if (CadEmptyUtils.isEmpty(costCenters)) {
                // 未选择成本中心，则获取当前核算组织下的所有成本中心
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("accountorg", "=", accountOrgId));
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("enable", "=", true));
                filters.add(new QFilter("orgduty.number", "=", "5"));// 5：生产制造
                List<Object> costCentersByOrg = QueryServiceHelper.queryPrimaryKeys("bos_costcenter",
                        filters.toArray(new QFilter[0]), null, -1);
                costCentersByOrg.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
            }

            // 决定成本对象是否引入，为空直接返回
            Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(accountOrgId, costCenters);
            // Without cost object rules, or without collection configs for the derived dimensions,
            // a tip is shown and no import starts.
            if (CadEmptyUtils.isEmpty(objRules)) {
                this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有可用的成本核算对象规则。", "WorkQtyCollecListPlugin_1", "macc-sca-form"), "CostObjectListPlugin_6"));
                return;
            }

            // 获取所有成本中心的核算维度
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(accountOrgId, costCenters, objRules);

            // 根据当前核算组织和所有成本中心的核算维度查询作业数量归集配置
            List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(Long.parseLong(acctOrg), null,
                    calDimensionIds, "sca_workqtycollec",this.getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(collConfigs)) {
                this.getView().showTipNotification(
                        ResManager.LoadKDString(ResManager.loadKDString("没有可用的作业数量归集方案。", "WorkQtyCollecListPlugin_2", "macc-sca-form"), "WorkQtyCollecListPlugin_18"));
                return;
            }

            // 判断核算组织是否启用多工厂，若启用多工厂，则应该引入用户权限范围内的所有生产组织
            Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
            List<Long> manuOrgs = new ArrayList<>(10);
            if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(this.getPageCache().get("manuorgId"))) {
                List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrgId,
                        this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
                manuOrgs.addAll(userHasPermManuOrgs);
            } else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(this.getPageCache().get("manuorgId"))) {
                manuOrgs.add(Long.parseLong(this.getPageCache().get("manuorgId")));
            }

            // The app number and progress id are read before the task is built and captured by the
            // lambda.
            String appNum = AppIdHelper.getCurAppNum(this.getView());
            String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "WorkQtyCollecListPlugin_3", "macc-sca-form"), () -> {
                // If the import throws, this two-entry map collects two error messages and the
                // progress form shows the error; either way the map is cached as JSON for
                // closedCallBack.
                Map<String, String> responseInfo = new HashMap<>(2);
                try {
                    // 根据获取的核算维度及相关信息引入数据
                    responseInfo = WorkQtyCollectServiceHelper.importWorkQtyCollect(accountOrgId, costCenters, manuOrgs,
                            appNum, progressId);
                } catch (Exception e) {
                    MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
                    MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("引入失败：%s", "WorkQtyCollecListPlugin_4", "macc-sca-form"), e.toString()), responseInfo);
                    ProgressHelper.showError(progressId, e.getMessage());
                }
                String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                this.getPageCache().put("responseInfo", responseInfoStr);

            }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
            return;
        } catch (Exception ex) {
            // Failures while preparing the import are logged and then rethrown to the caller.
            logger.error("从内部系统引入报错：", ex);
            throw ex;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the import action is handled; when no response was cached nothing is shown,
        // otherwise its messages are displayed and the list is refreshed.
        switch (actionId) {
            case closeBack_importResult:
                BillList billList = this.getControl("billlistap");
                String responseInfoStr = this.getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
                break;
        }
    }

    /**
     * Passes the cached org, cost center and production org to the opened bill form; costcenterId
     * is blank when several cost centers were selected.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e){
        e.getParameter().setCustomParam("orgId",this.getPageCache().get("orgId"));
        e.getParameter().setCustomParam("costcenterId",this.getPageCache().get("costcenterId"));
        e.getParameter().setCustomParam("manuorgId",this.getPageCache().get("manuorgId"));



    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The production org condition is added only when one applies, while the app filter is
        // always added; rows sort by bizdate, then billno, both descending.
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if(manuOrgQFilter != null){
            e.getQFilters().add(manuOrgQFilter);
        }
        e.setOrderBy("bizdate desc,billno desc");
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // List columns whose toString matches one of these keys are fixed in place.
        List<String> freezeFields = new ArrayList<>();
        freezeFields.add("manuorg.name");
        freezeFields.add("manuorg.number");
        freezeFields.add("costcenter.number");
        freezeFields.add("costcenter.name");
        freezeFields.add("billno");
        freezeFields.add("bizdate");
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn column : listColumns) {
            if (freezeFields.contains(column.toString())) {
                column.setFixed(true);
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Re-applied after every binding, because rounded values are written into the grid cells
        // and are not stored.
        this.updateQtyScale();
    }

    private void updateQtyScale(){
        BillList billList = this.getControl("billlistap");
        // The rows currently shown; each row carries its entry's primary key.
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if(rows.size()<1){
            return;
        }
        // Selecting entry fields flattens each bill into one record per entry, with the unit's
        // precision and rounding mode alongside.
        String fields = "id, baseunit, baseunit.precision AS precision, baseunit.precisionaccount AS precisionaccount, entryentity.id AS entryid, entryentity.entryqty AS entryqty";
        QFilter idQF = new QFilter("id", "in", rows.getPrimaryKeyValues());
        DynamicObjectCollection cols = QueryServiceHelper.query("sca_workqtycollec", fields, new QFilter[]{idQF});
        Map<Long, DynamicObject> map = new HashMap<>();
        for(DynamicObject col : cols){
            Long entryid = col.getLong("entryid");
            // Records without an entry id are skipped, so the map is keyed only by real entry ids.
            if(null == entryid || 0 == entryid){
                continue;
            }
            map.put(entryid, col);
        }
        for(int i=0;i<rows.size();i++){
            Long entryid = (Long)rows.get(i).getEntryPrimaryKeyValue();
            // Rows that carry no entry key keep the text the list shows.
            if(null == entryid || 0 == entryid){
                continue;
            }
            DynamicObject col = map.get(entryid);
            int precision = col.getInt("precision");
            String precisionaccount = col.getString("precisionaccount");
            // Any precisionaccount other than "2" or "3" rounds half up. For example, with
            // precision 2 the value 1.235 becomes 1.24 by default, 1.23 under "2" and 1.24 under
            // "3".
            int roundType = BigDecimal.ROUND_HALF_UP;
            if ("2".equals(precisionaccount)) {
                // 如果是2-截取 则取值自动使用ROUND_DOWN向下舍入类型
                roundType = BigDecimal.ROUND_DOWN;
            } else if ("3".equals(precisionaccount)) {
                // 3-进位取整 则取值自动使用ROUND_UP远离零方向进位类型
                roundType = BigDecimal.ROUND_UP;
            }
            BigDecimal value = col.getBigDecimal("entryqty").setScale(precision, roundType);
            // A zero value is skipped and keeps the text the list already shows; a value below one,
            // such as 0.75, is rounded like any other.
            if(value.compareTo(BigDecimal.ZERO)==0){
                continue;
            }
            // Only the displayed text of row i changes; the stored quantity is left as it is.
            billList.setCellFieldValue("entryqty", i, value.toString());
        }
    }

    /**
     * Builds the cost center choices: an empty orgId becomes 0, a cached manuorgId narrows the
     * helper's condition to that production org, and only enabled cost centers with status "C" and
     * the duty filter are returned as id/name combo items.
     */
    public List<ComboItem> getCostCenterByAccountOrg(String orgId) {
        List<QFilter> filters = new ArrayList<>();
        long org = StringUtils.isEmpty(orgId) ? 0 : Long.parseLong(orgId);
        String manuOrgId = this.getPageCache().get("manuorgId");
        List<Long> manuOrgList = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(manuOrgId)) {
            manuOrgList.add(Long.parseLong(manuOrgId));
        }
        QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(org, manuOrgList, this.getView().getFormShowParameter().getAppId(),this.getBillEntityId());
        filters.add(costCenterIdFilter);

        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("orgduty.number", "=", "5"));// 5：生产制造

        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id,name",
                filters.toArray(new QFilter[0]));
        return DynamicObjectHelper.toComboItem(costCenters);
    }
}
