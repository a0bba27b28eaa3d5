/*
 * Runs the edit form of a resource use bill. It narrows the pick lists for cost center, production
 * org, cost object and work center, fills the form from the show parameter's custom params, and
 * keeps header and entry fields linked while the user edits. On opening, beforeBindData applies
 * the preset cost center and production org. afterBindData then refreshes cost object details on
 * each entry row, sets org and cost center for new bills, and hides fields by app. propertyChanged
 * chains dependent updates: a cost center sets the org, resets the entries and picks a work
 * center, and a work center can fill an empty cost center. The import hooks stamp app data and
 * narrow ambiguous work center matches with the same filter builder the work center pick list
 * uses.
 */
package kd.macc.sca.formplugin.allocstd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.sca.common.enums.SysParamEnum;

/**
 * Keeps no fields of its own. All state is read from and written to the data model, the view and
 * the view's show parameter.
 */
public class ResourceUseBillEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit costcent = this.getControl("costcenter");
        costcent.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
            List<Long> ids = new ArrayList();
            String newType = "resourceusetype";
            // Every branch requires an org duty value of 4, so this filter applies whether or not
            // an accounting org is set.
            qList.add(new QFilter("orgduty", "=", 4));
            // Without an accounting org, the list is limited to the enabled, audited cost centers
            // of the accounting orgs this user is offered for this bill and app.
            if (accountorg == null) {
                ids = this.getCostCenterByUser();
                QFilter costcenterFilter = new QFilter("id", "in", ids);
                qList.add(costcenterFilter);
            } else {
                // 根据多工厂过滤条件得到符合的成本中心
                Long manuorgId = this.getModel().getDataEntity().getLong("manuorg.id");
                List<Long> manuOrgList = new ArrayList<Long>();
                manuOrgList.add(manuorgId);
                // The helper builds one filter from the accounting org id, the factory list and
                // the form's app id. Its conditions are decided inside the helper.
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(accountorg.getLong("id"),manuOrgList, this.getView().getFormShowParameter().getAppId());
                qList.add(costCenterIdFilter);
            }
        });


        BasedataEdit manuorg=this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
            // Starts as id = 0 and is kept only when no accounting org is set. Until an org is
            // chosen, the production org list is not opened to the permitted orgs.
            QFilter orgfilter = new QFilter("id", "=", 0L);
            if (accountorg == null){
                formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
            } else {
                // Production orgs under this accounting org on which the user has permission for
                // this bill's entity; the filter is rebuilt on every open.
                List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), this.getBillEntityId());
                orgfilter = new QFilter("id", "in", manuorgList);
                formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
            }
        });

        BasedataEdit costobject = this.getControl("costobject");
        costobject.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
            // A cost object cannot be picked before the header cost center is set. The pick list
            // is cancelled and a tip is shown instead.
            if (CadEmptyUtils.isEmpty(costcenter)) {
                this.getView().showTipNotification(ResManager.loadKDString("先确认成本中心后再选择成本核算对象。", "ResourceUseBillEditPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                Set<Object> costObjectId = new HashSet();
                if (!CadEmptyUtils.isEmpty(entryEntity)) {
                    // Collects the cost objects already used on any row so the same cost object
                    // cannot be chosen twice; an empty entry gives an empty set and excludes
                    // nothing.
                    for (DynamicObject dynamicObject : entryEntity) {
                        DynamicObject costObject = dynamicObject.getDynamicObject("costobject");
                        if (!CadEmptyUtils.isEmpty(costObject)) {
                            costObjectId.add(costObject.getLong("id"));
                        }
                    }
                }

                qList.add(new QFilter("id", "not in", costObjectId));
                // With an org set, only cost objects whose cost center belongs to that accounting
                // org remain.
                if (!CadEmptyUtils.isEmpty(accountorg)) {
                    qList.add(new QFilter("costcenter.id", "in", this.getCostCenterByOrg(accountorg.getLong("id"))));
                }

                // Every filter in qList must hold together. The cost center is therefore
                // constrained three ways (user's, org's, and equal to the header's), and only a
                // header cost center that also appears in the other two lists yields rows.
                qList.add(new QFilter("producttype", "=", "C"));
                qList.add(new QFilter("costcenter.id", "in", this.getCostCenterByUser()));
                qList.add(new QFilter("costcenter.id", "=", costcenter.getLong("id")));
                qList.add(new QFilter("billstatus", "=", "C"));
                qList.add(new QFilter("bizstatus", "=", 'A'));
            }
        });

        BasedataEdit workCenter=this.getControl("workcenter");
        workCenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            // The three header ids are read on each open, so the list follows the current header
            // values; getWorkCenterFilter skips any id that CadEmptyUtils treats as empty.
            long orgId=this.getModel().getDataEntity().getLong("org.id");
            long manuOrgId=this.getModel().getDataEntity().getLong("manuorg.id");
            long costCenterId=this.getModel().getDataEntity().getLong("costcenter.id");
            qFilters.addAll(this.getWorkCenterFilter(orgId,manuOrgId,costCenterId));

        });

    }

    /**
     * 工作中心过滤条件
     */
    private List<QFilter> getWorkCenterFilter(final long orgId,final long manuOrgId,final long costCenterId){
        // Each filter added here is applied together with the others by both callers. For example,
        // orgId 1, manuOrgId 0 and costCenterId 3 with work centers 11 and 12 mapped give id in
        // (11,12) plus the org base data filter.
        List<QFilter> workCenterFilters =new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(costCenterId)){
            List<Long> ids = getWorkCenter(costCenterId);
            // If no work center is currently mapped to the cost center, no id filter is added at
            // all, so the cost center does not narrow the list.
            if (!ids.isEmpty()){
                workCenterFilters.add(new QFilter("id","in",ids));
            }
        }
        if (!CadEmptyUtils.isEmpty(orgId)){
            // Base data filter for the work centre entity as seen from this accounting org, built
            // by the platform helper.
            QFilter  baseDataFilter = BaseDataServiceHelper.getBaseDataFilter
                    ("mpdm_workcentre",orgId);
            workCenterFilters.add(baseDataFilter);

        }
        if (!CadEmptyUtils.isEmpty(manuOrgId)){
            // Only work centers created by the given production org.
            workCenterFilters.add(new QFilter("createorg","=",manuOrgId));
        }
        return workCenterFilters;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both params are read as strings. The value "0" for manuorg means empty, and any other
        // non-empty value is a preset.
        String costCenter = (String) formShowParameter.getCustomParam("costcenter");
        String manuOrg = (String) formShowParameter.getCustomParam("manuorg");
        // A real production org preset is applied and locked; "0" is handled below by clearing the
        // field and leaving it enabled.
        if (!StringUtils.isEmpty(manuOrg) && !"0".equals(manuOrg)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"manuorg"});
            this.getModel().setValue("manuorg", manuOrg);
        }
        if ("0".equals(manuOrg)) {
            this.getModel().setValue("manuorg", null);
        }
        // A preset cost center is applied and locked. Setting it raises the cost center change
        // handling in propertyChanged like a user edit would.
        if (!StringUtils.isEmpty(costCenter)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"costcenter"});
            this.getModel().setValue("costcenter", costCenter);
        }
        // Marks the preset values as unchanged, so they do not count as edits to the bill.
        this.getModel().setDataChanged(false);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            // Row counter that advances for every row, with or without a cost object, so it always
            // equals the entry row index used by setValue.
            int i = 0;
            List<Long> listId = new ArrayList();

            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject costobject = dynamicObject.getDynamicObject("costobject");
                if (!CadEmptyUtils.isEmpty(costobject)) {
                    listId.add(costobject.getLong("id"));
                    // Loads one cost object per row. listId holds a single id and is cleared right
                    // after, so loadedCostObjects[0] is that row's cost object.
                    DynamicObject[] loadedCostObjects = BusinessDataServiceHelper.load(listId.toArray(), EntityMetadataCache.getDataEntityType("cad_costobject"));
                    listId.clear();
                    if (!CadEmptyUtils.isEmpty(loadedCostObjects)) {
                        costobject = loadedCostObjects[0];
                        // Source order type, source bill number and source bill row are refreshed
                        // from the stored cost object into the same row.
                        this.getModel().setValue("sotype", costobject.getString("sotype"), i);
                        this.getModel().setValue("srcbillnumber", costobject.getString("srcbillnumber"), i);
                        this.getModel().setValue("srcbillrow", costobject.getBigDecimal("srcbillrow"), i);
                    }
                }

                ++i;
            }
        }

        // Acts only when the form was opened to add a new bill.
        this.initOrgAndCostcenter(os);
        String source = this.getModel().getDataEntity().getString("source");
        // Bills whose source equals the object rule system value get their base info and advanced
        // panels disabled.
        if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(source)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"fs_baseinfo", "fieldsetpanelap", "advconap"});
        }

        // Sets the app id when adding new, then reads the current app number to decide which
        // fields to hide.
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
        String appNum = AppIdHelper.getCurAppNum(this.getView());
        if ("aca".equals(appNum)) {
            this.getView().setVisible(false, new String[]{"factuse", "factbatch"});
            this.getView().setVisible(false, new String[]{"pricedate"});
        }

        if (AppIdHelper.isSCA(this.getView())) {
            this.getView().setVisible(false, new String[]{"bar_new"});
        }

        // Runs after the org has been set, so manuorg visibility matches the final org value.
        this.changManuorgStatus();
        // The row refresh and org setup above must not mark an opened bill as modified.
        this.getModel().setDataChanged(false);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is handled. Its row index is used for the entry fields
        // costobject.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (name) {
            // Order matters: the org is derived from the new cost center, then the entries are
            // reset, then the work center is picked for the new cost center.
            case "costcenter":
                this.updateAccountorg();
                this.clearEntity();
                this.updateWorkCenter();
                break;
            case "costobject":
                this.upMaterial(rowIndex);
                // The work hour default is applied only when a cost object is set on a row that
                // had none, so replacing a cost object keeps the hours.
                if (changeData.getOldValue() == null) {
                    this.setResourceUnitValue(rowIndex);
                }
                break;
            case "facthour":
                // Passing -1 makes setResourceUnitValue use the entry's current row.
                this.setResourceUnitValue(-1);
                break;
            case "org":
                this.changManuorgStatus();
                break;
            case "workcenter":
                // Fills the cost center from the work center only when the cost center is still
                // empty.
                this.updateCostCenter();
                break;
            default:
                break;
        }

    }

    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();

        // 引入时匹配到多个工作中心，则按核算组织、生产组织和成本中心进一步筛选
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            List<Object> baseData = entry.getValue();
            BasedataItem basedataItem = entry.getKey();
            // Acts only for the workcenter field when the import found more than one candidate. A
            // single match or no match is left alone.
            if (!CadEmptyUtils.isEmpty(baseData) && baseData.size() > 1 && "workcenter".equals(basedataItem.getFieldKey())) {
                Object source = e.getSource();
                RowMapper sourceObj = (RowMapper) source;
                // The imported row's source values; org, manuorg and costcenter each arrive as a
                // map holding either an id or a number.
                Map<String, Object> sourceObjMap = sourceObj.getSourceObj();
                Map<String, Object> orgInfo = (Map) sourceObjMap.get("org");
                Map<String, Object> manuOrgInfo = (Map) sourceObjMap.get("manuorg");
                Map<String, Object> costCenterInfo = (Map) sourceObjMap.get("costcenter");
                long orgId = 0L;
                long manuOrgId = 0L;
                long costCenterId = 0L;

                DynamicObject org;
                QFilter numberQFilter;
                if (!CadEmptyUtils.isEmpty(orgInfo)) {
                    // An explicit id wins. Otherwise the number is looked up in the org entity
                    // through the cache, and an unknown number leaves the id at 0.
                    if (orgInfo.get("id") != null) {
                        orgId = (Long) orgInfo.get("id");
                    } else {
                        String orgNumber = String.valueOf(orgInfo.get("number"));
                        numberQFilter = new QFilter("number", "=", orgNumber);
                        org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", numberQFilter.toArray());
                        if (org != null) {
                            orgId = org.getLong("id");
                        }
                    }
                }

                DynamicObject manuOrg;
                if (!CadEmptyUtils.isEmpty(manuOrgInfo)) {
                    if (manuOrgInfo.get("id") != null) {
                        manuOrgId = (Long) manuOrgInfo.get("id");
                    } else {
                        String manuOrgNumber = String.valueOf(manuOrgInfo.get("number"));
                        numberQFilter = new QFilter("number", "=", manuOrgNumber);
                        manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", numberQFilter.toArray());
                        if (manuOrg != null) {
                            manuOrgId = manuOrg.getLong("id");
                        }
                    }
                }

                DynamicObject costCenter;
                if (!CadEmptyUtils.isEmpty(costCenterInfo)) {
                    if (costCenterInfo.get("id") != null) {
                        costCenterId = (Long) costCenterInfo.get("id");
                    } else {
                        String costCenterNumber = String.valueOf(costCenterInfo.get("number"));
                        numberQFilter = new QFilter("number", "=", costCenterNumber);
                        // When the accounting org is known, the cost center is looked up by number
                        // within that org only.
                        if (!CadEmptyUtils.isEmpty(orgId)) {
                            numberQFilter.and("accountorg", "=", orgId);
                        }

                        costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id", numberQFilter.toArray());
                        if (costCenter != null) {
                            costCenterId = costCenter.getLong("id");
                        }
                    }
                }

                // Reuses the pick list filter builder so import matches the same work centers the
                // user could pick by hand.
                List<QFilter> workCenterFilter = getWorkCenterFilter(orgId,manuOrgId,costCenterId);
                if (!CadEmptyUtils.isEmpty(workCenterFilter)) {
                    // When the import searched by number, the same number is required again so
                    // only candidates with that number survive.
                    if ("number".equals(basedataItem.getSearchKey())) {
                        workCenterFilter.add(new QFilter("number", "=", basedataItem.getSearchValue()));
                    }

                    List<Object> workCenterIds = QueryServiceHelper.queryPrimaryKeys(basedataItem.getEntityNumber(), workCenterFilter.toArray(new QFilter[0]), null, -1);
                    // If the narrowed query finds nothing, the candidate list is kept as it was
                    // rather than emptied.
                    if (CadEmptyUtils.isEmpty(workCenterIds)) {
                        continue;
                    }

                    // Keeps only candidates that passed the filters. For example, candidates
                    // [5,7,9] with query result [7] become [7].
                    baseData.retainAll(workCenterIds);
                }
            }
        }

    }

    private void updateCostCenter(){
        long costCenter=this.getModel().getDataEntity().getLong("costcenter.id");
        long workCenter=this.getModel().getDataEntity().getLong("workcenter.id");
        // Acts only when the cost center is empty and a work center is set, so an existing cost
        // center is never overwritten.
        if (CadEmptyUtils.isEmpty(costCenter)&&!CadEmptyUtils.isEmpty(workCenter)){
            Date now = new Date();
            // Looks for a cost center source map in effect now (effectdate <= now < expdate) whose
            // entries include this work center as a work centre source. queryOne returns one such
            // map.
            QFilter qFilter=new QFilter("entryentity.sourcedata","=",workCenter);
            qFilter.and("entryentity.sourcetype","=","mpdm_workcentre");
            qFilter.and("effectdate", "<=", now);
            qFilter.and("expdate", ">", now);
            DynamicObject dynamicObject=QueryServiceHelper.queryOne("bos_costcentersourcemap","costcenter", new QFilter[]{qFilter});
            if (dynamicObject!=null){
                // Setting the cost center raises its propertyChanged handling. That derives the
                // org, resets the entries and replaces the work center with the first one mapped
                // to the new cost center.
                this.getModel().setValue("costcenter",dynamicObject.getLong("costcenter"));
            }

        }
    }

    /**
     * 当成本中心改变的时候，对应的工作中心也要设置新的。
     * 把对应的值设置为第一个（如果集合不空的话）
     */
    private void updateWorkCenter(){

        // Between beginInit and endInit the setValue calls here do not raise propertyChanged, so
        // updateCostCenter is not re-entered. updateView then pushes the result to the client.
        this.getModel().beginInit();

        // Clears the work center first, so it stays empty when the cost center is empty or has no
        // current work centers.
        this.getModel().setValue("workcenter",null);
        long costCenter = this.getModel().getDataEntity().getLong("costcenter.id");
        if (!CadEmptyUtils.isEmpty(costCenter)){
            List<Long> workCenter = getWorkCenter(costCenter);
            if (!workCenter.isEmpty()){
                this.getModel().setValue("workcenter",workCenter.get(0));
            }
        }
        this.getView().updateView("workcenter");
        this.getModel().endInit();
    }



    protected String getBillEntityId() {
        // Entity key of the bill's data model, used as the bill id for org and permission lookups.
        return this.getView().getModel().getDataEntityType().getName();
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "bar_new":
                // A new bill is refused when this bill and app offer no accounting org to choose.
                List<ComboItem> orgComboItemList = OrgHelper.getOrgComboItems(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                if (CadEmptyUtils.isEmpty(orgComboItemList)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("不能新增。核算组织为空", "ResourceUseBillEditPlugin_1", "macc-sca-form", new Object[0])));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    private String getInnerType(String newTypeKey) {
        String result = "";
        List<QFilter> filters = new ArrayList();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Both params are optional. An empty string counts as absent, and a present value must
        // parse as a long or Long.valueOf throws.
        Object accountorg = fsp.getCustomParam("accountorg");
        Object costcenter = fsp.getCustomParam("costcenter");
        if (accountorg != null && !"".equals(accountorg.toString())) {
            filters.add(new QFilter("accountorg", "=", Long.valueOf(String.valueOf(accountorg))));
        }

        if (costcenter != null && !"".equals(costcenter.toString())) {
            filters.add(new QFilter("costcenter", "=", Long.valueOf(String.valueOf(costcenter))));
        }

        QFilter appnumFilter = null;
        if (this.getView().getFormShowParameter().getAppId() != null) {
            appnumFilter = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
        }

        DynamicObject queryOne = null;
        // Both params present: try the cost center level row first, then fall back to the org
        // level row stored with cost center 0. Appending appnum after the size check keeps the
        // next branch from also running.
        if (!CadEmptyUtils.isEmpty(filters) && filters.size() == 2) {
            if (appnumFilter != null) {
                filters.add(appnumFilter);
            }

            queryOne = QueryServiceHelper.queryOne("cad_sysparam", newTypeKey, filters.toArray(new QFilter[0]));
            if (queryOne == null) {
                List<QFilter> orgLevelFilters = new ArrayList();
                orgLevelFilters.add(new QFilter("accountorg", "=", Long.valueOf(String.valueOf(accountorg))));
                orgLevelFilters.add(new QFilter("costcenter", "=", 0));
                if (appnumFilter != null) {
                    orgLevelFilters.add(appnumFilter);
                }

                queryOne = QueryServiceHelper.queryOne("cad_sysparam", newTypeKey, orgLevelFilters.toArray(new QFilter[0]));
            }
        }

        // Exactly one param present. Any row set to MANUAL wins; otherwise the first row is used.
        // For example, rows [AUTO, MANUAL] return MANUAL.
        if (!CadEmptyUtils.isEmpty(filters) && filters.size() == 1) {
            if (appnumFilter != null) {
                filters.add(appnumFilter);
            }

            DynamicObjectCollection query = QueryServiceHelper.query("cad_sysparam", newTypeKey, filters.toArray(new QFilter[0]));
            if (!CadEmptyUtils.isEmpty(query)) {
                for (DynamicObject dynamicObject : query) {
                    if ("MANUAL".equals(dynamicObject.getString(newTypeKey))) {
                        return "MANUAL";
                    }
                }

                queryOne = query.get(0);
            }
        }

        if (queryOne != null) {
            result = queryOne.getString(newTypeKey);
        }

        // Empty string when neither param is set or no matching row exists.
        return result;
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "searchup":
                this.searchUpBill();
                break;
            default:
                break;
        }
    }

    public void beforeImportData(BeforeImportDataEventArgs args) {
        super.beforeImportData(args);
        String appId = this.getView().getFormShowParameter().getAppId();
        // Import needs the app id to stamp each row, so a missing id cancels the import with a
        // tip.
        if (StringUtils.isEmpty(appId)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("未获取到应用标识，请重新引入", "ResourceUseBillEditPlugin_6", "macc-sca-form", new Object[0]));
        } else {
            Map<String, Object> importData = args.getSourceData();
            Object bizdate = importData.get("bizdate");
            Object bookdate = importData.get("bookdate");
            // bookdate defaults to bizdate when only bizdate is supplied; an explicit bookdate is
            // kept.
            if (bizdate != null && bookdate == null) {
                importData.put("bookdate", bizdate);
            }

            importData.put("appnum", appId);
        }
    }

    private void searchUpBill() {
        Long srcBillId = (Long) this.getModel().getValue("srcbillid");
        // Without a source bill id there is nothing to trace, so only a tip is shown.
        if (CadEmptyUtils.isEmpty(srcBillId)) {
            this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统引入，不能上查。", "ResourceUseBillEditPlugin_7", "macc-sca-form", new Object[0]));
        } else {
            DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
            String source = srcBillType == null ? null : srcBillType.getString("id");
            // Without a source bill type, the id is tried against four report entities in turn,
            // and each one holding that id opens its own search result.
            if (CadEmptyUtils.isEmpty(source)) {
                QFilter[] srcBillIdQf = new QFilter[]{new QFilter("id", "=", srcBillId)};
                this.showSearchBill("sfc_processreportbill", srcBillIdQf);
                this.showSearchBill("sfc_reportresource_adjust", srcBillIdQf);
                this.showSearchBill("pom_mftorderreport", srcBillIdQf);
                this.showSearchBill("om_processreport", srcBillIdQf);
            } else {
                SrcBillShowerUtils.showSearchUpBill(this.getView(), source, Collections.singletonList(srcBillId));
            }

        }
    }

    private void showSearchBill(String entity, QFilter[] srcBillIdQf) {
        // Opens the source bill view only when a record with the given id exists in this entity.
        DynamicObjectCollection srcBillIds = QueryServiceHelper.query(entity, "id", srcBillIdQf);
        if (!srcBillIds.isEmpty()) {
            SrcBillShowerUtils.showSearchUpBill(this.getView(), entity, DynamicObjectHelper.getFieldList(srcBillIds, "id"));
        }

    }


    /**
     * 联动成本对象带出物料、来源单据、辅助属性和版本
     */
    private void upMaterial(int changeRowIndex) {
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        // Uses the changed row when one is given (index >= 0); otherwise it falls back to the
        // entry's current row.
        if (changeRowIndex >= 0 && index != changeRowIndex) {
            index = changeRowIndex;
        }

        DynamicObject costObject = (DynamicObject) this.getModel().getValue("costobject", index);
        // A set cost object copies material, source info, auxiliary property and BOM version into
        // the row. A cleared one empties all six fields together.
        if (!CadEmptyUtils.isEmpty(costObject)) {
            this.getModel().setValue("material", costObject.getLong("material.id"), index);
            this.getModel().setValue("sotype", costObject.getString("sotype"), index);
            this.getModel().setValue("srcbillnumber", costObject.getString("srcbillnumber"), index);
            this.getModel().setValue("srcbillrow", costObject.getBigDecimal("srcbillrow"), index);
            this.getModel().setValue("auxpty", costObject.getLong("auxpty.id"), index);
            this.getModel().setValue("version", costObject.getLong("bomversion.id"), index);
        } else {
            this.getModel().setValue("material", null, index);
            this.getModel().setValue("sotype", null, index);
            this.getModel().setValue("srcbillnumber", null, index);
            this.getModel().setValue("srcbillrow", null, index);
            this.getModel().setValue("auxpty", null, index);
            this.getModel().setValue("version", null, index);
        }

    }

    /**
     * 工时为空时默认设置为10
     */
    private void setResourceUnitValue(int changeRowIndex) {
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        // Same row choice as upMaterial: a given row wins, and -1 means the current row.
        if (changeRowIndex >= 0 && index != changeRowIndex) {
            index = changeRowIndex;
        }

        IDataModel model = this.getModel();
        // Only a null work hour is defaulted to 10. Any stored value, including 0, is kept.
        if (this.getModel().getValue("workhour", index) == null) {
            model.setValue("workhour", 10L, index);
        }
    }

    /**
     * 初始化核算组织和成本中心
     */
    private void initOrgAndCostcenter(OperationStatus os) {

        if (OperationStatus.ADDNEW.equals(os)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("accountorg");
            Object costcenter = fsp.getCustomParam("costcenter");
            // The org comes from the accountorg custom param. Without it the org is cleared, and
            // in both cases the accountorg control is locked.
            if (accountorg != null && !"".equals(accountorg.toString())) {
                getModel().setValue("org", accountorg);
                this.getView().setEnable(Boolean.FALSE, new String[]{"accountorg"});
            } else {

                getModel().setValue("org", null);
                this.getView().setEnable(Boolean.FALSE, new String[]{"accountorg"});
            }

            // A preset cost center is applied and the org derived from it.
            if (costcenter != null && !"".equals(costcenter.toString())) {
                getModel().setValue("costcenter", costcenter);
                this.updateAccountorg();
            }
        }
    }

    /**
     * 未传入核算组织时，根据成本中心更新核算组织
     */
    private void updateAccountorg() {


        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
        if (costcenter != null) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("accountorg");
            // Runs only when no accounting org was passed in. A passed org is never replaced by
            // the cost center's own org.
            if (accountorg == null || "".equals(accountorg.toString())) {
                long costcenterId = costcenter.getLong("id");
                QFilter costcenterFilter = new QFilter("id", "=", costcenterId);
                // Reads the cost center's accounting org; query.get(0) is that single selected
                // field.
                DynamicObject query = QueryServiceHelper.queryOne("bos_costcenter", "accountorg", new QFilter[]{costcenterFilter});
                // The control is enabled only for the assignment and then locked again, so the
                // user cannot change the org independently of the cost center.
                this.getView().setEnable(Boolean.TRUE, new String[]{"accountorg"});

                getModel().setValue("org", query.get(0));

                this.getView().setEnable(Boolean.FALSE, new String[]{"accountorg"});
            }
        }

    }

    /**
     * 未传入成本中心时，清空分录并新增一行
     */
    private void clearEntity() {


        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object costcenter = fsp.getCustomParam("costcenter");
        // Runs only when the cost center was chosen on the form rather than preset. A preset cost
        // center keeps its rows.
        if (costcenter == null || "".equals(costcenter.toString())) {
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            // Builds the index list of every row; for example, 3 rows give [0,1,2]. All rows are
            // deleted and one blank row is added, leaving exactly one empty row.
            int[] entryRows = new int[entryRowCount];
            for (int i = 0; i < entryRowCount; i++) {
                entryRows[i] = i;
            }
            getModel().deleteEntryRows("entryentity", entryRows);
            getModel().createNewEntryRow("entryentity");
        }

    }

    private List<Long> getCostCenterByUser() {
        // Accounting orgs this user is offered for the bill entity and app. Each combo value is
        // parsed as a Long id.
        List<ComboItem> accountOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        List<Long> ids = new ArrayList(accountOrgs.size());

        for (ComboItem accountOrgItem : accountOrgs) {
            ids.add(Long.valueOf(accountOrgItem.getValue()));
        }

        List<QFilter> filters = new ArrayList();
        // With no such orgs no org filter is added, and only the audited, enabled conditions
        // apply.
        if (!accountOrgs.isEmpty()) {
            filters.add(new QFilter("accountorg", "in", ids));
        }

        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name", filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(costCenter)) {
            // Returns null rather than an empty list when no cost center matches.
            return null;
        } else {
            List<Long> centerIds = new ArrayList();

            for (DynamicObject center : costCenter) {
                Long id = center.getLong("id");
                // The duplicate check keeps each id once, in load order.
                if (!centerIds.contains(id)) {
                    centerIds.add(id);
                }
            }

            return centerIds;

        }

    }

    /**
     * 根据系统参数中的类型设置，筛选可选的成本中心
     */
    private void setCostcenterBySysprop(List<QFilter> qList, DynamicObject accountorg, String newType) {
        List<QFilter> filters = new ArrayList();
        Set<Long> costcentIds = new HashSet();
        if (accountorg != null) {
            filters.add(new QFilter("accountorg", "=", accountorg.getPkValue()));
        }

        // Reads the type setting named by newType for the org, or for all orgs when none is given.
        // Rows with cost center 0 are org level settings.
        List<DynamicObject> costquery = QueryServiceHelper.query("cad_sysparam", "accountorg,costcenter," + newType, filters.toArray(new QFilter[0]));
        if (!CadEmptyUtils.isEmpty(costquery)) {
            Boolean hasNullCostcenter = Boolean.FALSE;
            int isManual = 0;
            long sysOrgId = 0L;
            List<String> manualList = new ArrayList();
            manualList.add("");
            manualList.add("MANUAL");

            // isManual reflects the last org level row: 1 when its type is empty or MANUAL, 2
            // otherwise. hasNullCostcenter records whether any org level row exists.
            for (DynamicObject dynamicObject : costquery) {
                long costCenterValue = dynamicObject.getLong("costcenter");
                if (costCenterValue == 0L) {
                    sysOrgId = dynamicObject.getLong("accountorg");
                    hasNullCostcenter = Boolean.TRUE;
                    String newTypeValue = dynamicObject.getString(newType);
                    if (manualList.contains(newTypeValue)) {
                        isManual = 1;
                    } else {
                        isManual = 2;
                    }
                }
            }

            // Org level type is not manual. Cost centers of that org with a manual row are removed
            // from the org's list, and the remaining ones are excluded; with no manual rows, all
            // of the org's cost centers are excluded.
            if (hasNullCostcenter && isManual == 2) {
                filters.add(new QFilter("costcenter", "!=", 0));
                filters.add(new QFilter(newType, "in", manualList));
                costquery = QueryServiceHelper.query("cad_sysparam", "costcenter", filters.toArray(new QFilter[0]));
                costcentIds.clear();
                List<Long> costCenterByOrg = this.getCostCenterByOrg(sysOrgId);
                if (!CadEmptyUtils.isEmpty(costquery)) {
                    for (DynamicObject dynamicObject : costquery) {
                        long costcenterId = dynamicObject.getLong("costcenter");
                        if (costCenterByOrg != null) {
                            costCenterByOrg.remove(Long.valueOf(costcenterId));
                        }
                    }

                    QFilter costcenterIdFilter = new QFilter("id", "not in", costCenterByOrg);
                    qList.add(costcenterIdFilter);
                } else {
                    List<Long> orgCostCenterIds = this.getCostCenterByOrg(sysOrgId);
                    QFilter costcenterIdFilter = new QFilter("id", "not in", orgCostCenterIds);
                    qList.add(costcenterIdFilter);
                }
            } else if (hasNullCostcenter.equals(Boolean.FALSE) || hasNullCostcenter.equals(Boolean.TRUE) && isManual == 1) {
                filters.add(new QFilter("costcenter", "!=", 0));
                filters.add(new QFilter(newType, "not in", manualList));
                costquery = QueryServiceHelper.query("cad_sysparam", "costcenter", filters.toArray(new QFilter[0]));
                costcentIds.clear();
                if (!CadEmptyUtils.isEmpty(costquery)) {
                    for (DynamicObject dynamicObject : costquery) {
                        long costcenterId = dynamicObject.getLong("costcenter");
                        costcentIds.add(costcenterId);
                    }

                    QFilter costcenterIdFilter = new QFilter("id", "not in", costcentIds);
                    qList.add(costcenterIdFilter);
                }
            }
        }

    }


    /**
     * 根据核算组织得到成本中心
     */
    private List<Long> getCostCenterByOrg(long org) {

        List<QFilter> filters = new ArrayList();
        filters.add(new QFilter("accountorg", "=", org));

        // Loads every cost center of the org with no status or enable check, unlike
        // getCostCenterByUser.
        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name", filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(costCenter)) {
            // Returns null rather than an empty list when the org has no cost centers.
            return null;
        } else {
            List<Long> centerIds = new ArrayList();

            for (DynamicObject center : costCenter) {
                Long id = center.getLong("id");
                if (!centerIds.contains(id)) {
                    centerIds.add(id);
                }
            }

            return centerIds;
        }
    }

    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        // The production org field is shown only for an accounting org that runs multiple
        // factories. With no org it is hidden.
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }

    }

    private  List<Long> getWorkCenter(Long costCenter){
        List<Long> list =new ArrayList<>(10);
        Date now = new Date();
        // Only source maps in effect now (effectdate <= now < expdate) and only entries of work
        // centre type are read.
        QFilter qFilter=new QFilter("costcenter","=",costCenter);
        qFilter.and("effectdate", "<=", now);
        qFilter.and("expdate", ">", now);
        qFilter.and("entryentity.sourcetype","=","mpdm_workcentre");
        DynamicObjectCollection dynamicObjects=QueryServiceHelper.query("bos_costcentersourcemap","entryentity.sourcedata as workcenter", new QFilter[]{qFilter});
        if (!dynamicObjects.isEmpty()){
            dynamicObjects.forEach(r->list.add(r.getLong("workcenter")));

        }
        // Never null; an empty list means the cost center has no current work centers. Ids appear
        // in query order and may repeat.
        return list;
    }
}
