/*
 * Keeps a list page's filter panel consistent across four linked columns: accounting organization,
 * cost account, period and manufacturing organization. The page cache carries the chosen values
 * between events under the keys ORG_FIELD (a JSON list of org ids), "costaccount",
 * "beforeCostAccount", "period" and "manuorg". On init, each column's combo items and default are
 * rebuilt from the cached values. Each search click writes the submitted values back to the cache
 * and rebuilds the dependent columns. F7 lookups are narrowed to enabled cost accounts, permitted
 * manufacturing orgs and the last three periods, and beforeShowBill hands the cached values to any
 * bill form opened from the list.
 */
package kd.macc.sca.formplugin.base;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description: 带组织和成本中心基类
 */
public abstract class BaseOrgAndCostAccountListPlugin extends BaseListPlugin {
    /**
     * When TRUE, resetCostAccount leaves the cost account filter blank instead of preselecting the
     * first enabled cost account.
     */
    protected Boolean isCostAccountDef = Boolean.FALSE;
    /**
     * Read by resetOrg: false switches to resetOrgNoPerm, which keeps the column's existing org
     * items instead of the permitted list.
     */
    private boolean orgNeedPerm = true;

    protected static final String ACCTORG = "org";

    /**
     * Set by initClickEvent when the org column's selection differs from the cached org;
     * filterContainerSearchClick then drops the cost account and period conditions.
     */
    private volatile boolean orgClick = false;

    /**
     * Period items last built by resetPeriod; setPeriodValue checks the submitted period against
     * them, so resetPeriod must run before it within a search click.
     */
    private List<ComboItem> comboItems;


    /**
     * Computes orgClick first, against the org cache as it stood before this init, then rebuilds
     * every filter column.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        initClickEvent(args);

        filterContainerInit(args,null);
    }

    /**
     * 成本核算组织是否需要权限控制，默认需要
     */
    protected void setOrgNeedPerm(boolean orgNeedPerm) {
        this.orgNeedPerm = orgNeedPerm;
    }


    /**
     * A null or empty initName rebuilds every column; otherwise only columns whose field name
     * contains initName are rebuilt, e.g. "manuorg" matches both "manuorg.id" and
     * "costobject.manuorg.id".
     */
    private void filterContainerInit(FilterContainerInitArgs args,String initName) {
        super.filterContainerInit(args);

        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // Lookup (selection) lists keep their filters as passed in, and the init args are not
        // stored for later rebuilds.
        if(listShowParameter.isLookUp()) {
            return;
        }
        // Stored so filterContainerSearchClick can rebuild the columns later without a new init
        // event.
        this.filterContainerInitArgs = args;
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            // Read again on each pass because resetOrg may have just written a default org, which
            // later columns then pick up.
            List<Object> orgIdList = getOrgCache();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            if (StringUtils.isNotEmpty(initName)){
                if (!fieldName.contains(initName)){
                    continue;
                }
            }
            if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
                resetOrg(commonFilterColumn, orgIdList);
            }
            // Cost account items come from the org list in the cache, not from the org column's
            // default value.
            if (fieldName.startsWith("costaccount.")) { // 这里需要使用组织缓存，而不能使用组织下拉框的默认赋值
                resetCostAccount(commonFilterColumn, orgIdList);
            }
            if (fieldName.startsWith("period.")) {
                // Reads whatever "costaccount" holds at this point, so the period follows the cost
                // account only if that column was handled earlier in the loop; putOrgCache removes
                // the key.
                String costAccountId = getPageCache().get("costaccount");
                resetPeriod(commonFilterColumn, costAccountId);
            }
            if (fieldName.startsWith("manuorg.") || fieldName.startsWith("costobject.manuorg.")) {
                resetManuorg(commonFilterColumn, orgIdList);
            }
        }
    }

    /**
     * 过滤字段下拉 f7选择
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        // Only the first cached org counts, even when several orgs are selected.
        if (fieldName.startsWith("costaccount")) {
            List<Object> orgIdList = getOrgCache();
            if (!CadEmptyUtils.isEmpty(orgIdList)) {
                Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
                if (!CadEmptyUtils.isEmpty(orgId)) {
                    QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(orgId, AppIdHelper.getCurAppNumAndDefaultSca(getView()));
                    args.getQfilters().add(enabledCostAccountIdsFilter);
                }
            }
        }
        // Matches "manuorg." and "costobject.manuorg."; the F7 is narrowed to the production orgs
        // the user may use under the first cached org.
        if (fieldName.startsWith("manuorg.") || fieldName.startsWith("costobject.manuorg.")) {
            List<Object> orgIdList = getOrgCache();
            if (!CadEmptyUtils.isEmpty(orgIdList)) {
                Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
                if (!CadEmptyUtils.isEmpty(orgId)) {
                    List<Long> filterManuOrg = new ArrayList<>();
                    List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, getBillEntityId(),
                            AppIdHelper.getCurAppNumAndDefaultSca(getView()));
                    if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                        filterManuOrg.addAll(userHasPermProOrgsByAccOrg);
                    } else {
                        // With no permitted org the list holds only 0, the same value the resets
                        // use for a non-existent org, so no row matches.
                        filterManuOrg.add(0l);
                    }
                    args.getQfilters().add(new QFilter("id", "in", filterManuOrg));
                }

            }
        }

        if (fieldName.startsWith("period.")) {
            // "beforeCostAccount" is written only on a search click, so it takes priority over the
            // default that resetCostAccount cached.
            String beforeCostAccount = getPageCache().get("beforeCostAccount");
            String costAccountId;
            if (StringUtils.isNotEmpty(beforeCostAccount)) {
                costAccountId = beforeCostAccount;
            } else {
                costAccountId = getPageCache().get("costaccount");
            }

            // 根据当前成本中心的会计期间获取最近三个会计期间
            List<Long> periodIds=new ArrayList(3);
            // Builds up to three ids, current then two earlier, e.g. P, P-1, P-2; each step stops
            // when a previous period is missing. If no current period is found the list stays
            // empty.
            Long periodId = this.getPeriodBy(costAccountId);
            if (!CadEmptyUtils.isEmpty(periodId)){
                periodIds.add(periodId);

                DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(periodId);
                if (previousPeriod != null) {
                    long previousPeriodId = previousPeriod.getLong("id");
                    if (!CadEmptyUtils.isEmpty(previousPeriodId)) {
                        periodIds.add(previousPeriodId);

                        DynamicObject period = PeriodHelper.getPreviousPeriod(previousPeriodId);
                        if (!CadEmptyUtils.isEmpty(period)) {
                            long id=period.getLong("id");
                            if (!CadEmptyUtils.isEmpty(id)){
                                periodIds.add(id);
                            }
                        }
                    }
                }
            }
            // The "in" filter is added even when periodIds is empty.
            QFilter idQf = new QFilter("id", "in", periodIds);
            args.getQfilters().add(idQf);
        }
    }

    /**
     * Only the org column affects orgClick; its first selected value ("" if none) is compared with
     * the first cached org id. With no org cached, orgClick keeps its earlier value.
     */
    private void initClickEvent(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> filterColumnIterator = filterColumns.iterator();

        while(filterColumnIterator.hasNext()) {
            FilterColumn filterColumn = filterColumnIterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<Object> selectValue = (List)ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);
            boolean selNotNull = selectValue != null && selectValue.size() > 0;
            Object defaultValue = "";
            if (selNotNull) {
                defaultValue = selectValue.get(0);
            }

            if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
                String org = this.getPageCache().get(ORG_FIELD);
                if (org != null && !"".equals(org)) {
                    List<String> list = SerializationUtils.fromJsonString(org, List.class);
                    String oldOrgId = list.get(0);
                    // equals compares the objects as given, so a value that differs only in type
                    // also counts as a change.
                    if (!defaultValue.equals(oldOrgId)) {
                        this.orgClick = true;
                        continue;
                    }

                    this.orgClick = false;
                }
            }
        }
    }

    /**
     * Clears the combo, then fills it with the permitted production orgs of the first cached org;
     * with no org or no items the column stays empty and the "manuorg" cache is untouched.
     */
    public void resetManuorg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        if(!CollectionUtils.isEmpty(orgIdList)) {
            Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
            List<ComboItem> comboItems = ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(),this.getAppId());
            if (!CollectionUtils.isEmpty(comboItems)) {
                commonFilterColumn.setComboItems(comboItems);
                ComboItem item = comboItems.get(0);
                // When ORG_FIELD is "org" the default is blank, so the list is not narrowed to one
                // factory; otherwise the first factory is preselected and cached.
                String defVal = "org".equals(ORG_FIELD) ? "" : item.getValue();
                commonFilterColumn.setDefaultValue(defVal);
                getPageCache().put("manuorg", defVal);
            }
        }
    }

    /**
     * Clears the combo and refills it from getORGComboItemList; the caller's org list wins, else
     * the first permitted org becomes the default. putOrgCache also drops the cached cost account.
     */
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        // 不需要权限控制时，直接返回所有。
        if(!orgNeedPerm){
            resetOrgNoPerm(commonFilterColumn,orgIdList);
            return;
        }

        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem>  acctOrgs = getORGComboItemList();
        if(CadEmptyUtils.isEmpty(acctOrgs)) {
            // The cache is left as it was in this case.
            commonFilterColumn.setDefaultValue(String.valueOf("0"));// 如果失败，设置一个不存在的组织，查询结果为空
            return;
        }
        String defOrgId = null;
        commonFilterColumn.setComboItems(acctOrgs);
        ComboItem item = acctOrgs.get(0);
        // defOrgId is always null here, so the first item's value is always taken.
        defOrgId = StringUtils.isEmpty(defOrgId) ? item.getValue() : defOrgId;
        if (CadEmptyUtils.isEmpty(orgIdList)) {
            orgIdList = Collections.singletonList(defOrgId);
        }
        commonFilterColumn.setDefaultValues(orgIdList);
        putOrgCache(orgIdList);
    }

    /**
     * Reuses the items already on the column and moves the current request's org to the front;
     * e.g. items [A, B, C] with request org B become [B, A, C], and B is the default when no org
     * is cached.
     */
    protected void resetOrgNoPerm(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        if(CadEmptyUtils.isEmpty(listcomitem)) {
            commonFilterColumn.setDefaultValue(String.valueOf("0"));// 如果失败，设置一个不存在的组织，查询结果为空
            return;
        }
        Long orgId = RequestContext.get().getOrgId();
        ComboItem defcomb = null;
        for (ComboItem comb:listcomitem) {
            if(comb.getValue().equals(String.valueOf(orgId))){
               defcomb = comb;
               break;
            }
        }
        if(defcomb!=null){
            listcomitem.remove(defcomb);
            listcomitem.add(0,defcomb);
        }
        String defOrgId = null;
        commonFilterColumn.setComboItems(listcomitem);
        // After the reorder the first item is the request's org when it was found, otherwise the
        // column's original first item.
        ComboItem item = listcomitem.get(0);
        defOrgId = StringUtils.isEmpty(defOrgId) ? item.getValue() : defOrgId;
        if (CadEmptyUtils.isEmpty(orgIdList)) {
            orgIdList = Collections.singletonList(defOrgId);
        }
        commonFilterColumn.setDefaultValues(orgIdList);
        putOrgCache(orgIdList);
    }

    /**
     * Needs a non-empty org list; otherwise the column is left cleared with no default and no
     * cache change.
     */
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        if (!CollectionUtils.isEmpty(orgIdList)) {
            // 根据组织查询所有启用的成本中心
            List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
            if(CollectionUtils.isEmpty(comboItems)) {
                // The "costaccount" cache is not written in this case, so resetPeriod later falls
                // back to 0.
                commonFilterColumn.setDefaultValue(String.valueOf("0"));// 如果失败，设置一个不存在的值，查询结果为空
                return;
            }
            commonFilterColumn.setComboItems(comboItems);
            ComboItem item = comboItems.get(0);
            // The chosen default, blank or the first enabled cost account, is also cached for
            // resetPeriod and for the bill form.
            String defVal = isCostAccountDef ? "" : item.getValue();
            commonFilterColumn.setDefaultValue(defVal);
            getPageCache().put("costaccount", defVal);
        }
    }

    /**
     * A null or empty costAccountId is turned into 0 before the period items are looked up.
     */
    protected void resetPeriod(CommonFilterColumn commonFilterColumn, String costAccountId) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        Long costAccount = 0L;
        if (StringUtils.isNotEmpty(costAccountId)) {
            costAccount = Long.parseLong(costAccountId);
        }
        // The result is kept in the shared comboItems field so that setPeriodValue can check the
        // submitted period against it.
        comboItems = this.getPeriodComboItemsByLast(costAccount);
        if (CollectionUtils.isEmpty(comboItems)) {
            // The default is set to blank, but the "period" cache keeps its previous value here.
            commonFilterColumn.setDefaultValue("");
            return;
        }
        commonFilterColumn.setComboItems(comboItems);
        commonFilterColumn.setDefaultValue(comboItems.get(0).getValue());
        getPageCache().put("period", comboItems.get(0).getValue());
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        // The orgClick flag comes from the last init; when set, the old cost account and period
        // conditions are removed from this search.
        super.filterContainerSearchClick(e);
        // 点击组织清空成本中心及会计期间字段
        if (this.orgClick) {

            ClickEventHelper.deleteCustomFilter(e, "costaccount.id");
            ClickEventHelper.deleteCustomFilter(e, "period.id");

        }
        // 从参数中获取过滤条件更新缓存
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        //存储会计期间修改时的map
        Map<String, List<Object>> nowPeriodMap = Maps.newHashMapWithExpectedSize(16);
        // Entries are handled in list order; an org entry triggers a full rebuild that resets the
        // cost account cache, so later entries overwrite what earlier ones set.
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");
            if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (CadEmptyUtils.isEmpty(vals)) {
                    continue;
                }
                // Caching the new org clears "costaccount"; the full rebuild then recomputes
                // orgClick and refills every column from the new org.
                putOrgCache(vals);
                this.filterContainerInit(this.filterContainerInitArgs);
            }
            if ("costaccount.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                String val = String.valueOf(vals.get(0));
                // Also saved as "beforeCostAccount" so that the period F7 uses the user's choice
                // rather than a rebuilt default.
                getPageCache().put("costaccount", val);
                // 记录之前选择的成本中心，供会计期间F7查询使用
                getPageCache().put("beforeCostAccount",val);
                // Only the period and manufacturing org columns are rebuilt, keeping the org and
                // cost account selections.
                this.filterContainerInit(this.filterContainerInitArgs,"period");
                this.filterContainerInit(this.filterContainerInitArgs,"manuorg");
            }
            if ("manuorg.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                getPageCache().put("manuorg", String.valueOf(vals.get(0)));
            }
            if ("period.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                // Keeps a reference to the event's own entry; setPeriodValue edits its Value list
                // in place, which changes the filter the search uses.
                nowPeriodMap = map;
                String val = String.valueOf(vals.get(0));
                getPageCache().put("period", val);
            }
        }
        //校验会计期间，取下拉框值中有的会计期间
        this.setPeriodValue(nowPeriodMap);
    }

    /**
     * 校验会计期间在Period中是否满足，不满足设置一个
     */
    private void setPeriodValue(Map<String, List<Object>> nowPeriodMap) {
        // Nothing to check when no period entry was submitted.
        if (CadEmptyUtils.isEmpty(nowPeriodMap)) {
            return;
        }
        // With no valid periods the submitted period is replaced by blank, both in the search and
        // in the cache.
        if (CadEmptyUtils.isEmpty(comboItems)) {
            List<Object> value = nowPeriodMap.get("Value");
            if (!CadEmptyUtils.isEmpty(value)) {
                value.clear();
                value.add("");
                getPageCache().put("period", "");
            }
        } else {
            List<Object> values = nowPeriodMap.get("Value");
            if (!CadEmptyUtils.isEmpty(values)) {
                Set<String> comboValues = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toSet());
                // A blank choice is kept and cached as blank; a value not found among the period
                // items is swapped for the first item, e.g. a period of the old cost account after
                // a cost account change.
                if ("".equals(values.get(0))) {
                    this.getView().getPageCache().put("period", "");
                } else if (!comboValues.contains(values.get(0))) {
                    values.clear();
                    values.add(comboItems.get(0).getValue());
                    this.getView().getPageCache().put("period", comboItems.get(0).getValue());
                }
            }
        }
    }

    /**
     * Returns null when a manufacturing org is already cached, no org is cached, or the org has no
     * multiple factories; callers must allow for null.
     */
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;
        String manuOrgId = getPageCache().get("manuorg");
        List<Object> orgIdList = getOrgCache();
        if (StringUtils.isEmpty(manuOrgId) && !CadEmptyUtils.isEmpty(orgIdList)) {
            Long orgIdL = Long.valueOf(String.valueOf(orgIdList.get(0)));
            if (OrgHelper.isOrgEnableMultiFactory(orgIdL)) {
                List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL, this.getBillEntityId());
                if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                    // 0 is added to the returned list, so rows with manuorg 0 also match; e.g.
                    // permitted [11, 12] gives manuorg in [11, 12, 0].
                    userHasPermProOrgsByAccOrg.add(0l);
                    manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                } else {
                    manuOrgQf = new QFilter("manuorg", "=", 0l);
                }
            }
        }
        return manuOrgQf;
    }

    /**
     * 设置当前页面组织缓存并清除成本中心缓存
     */
    protected void putOrgCache(List<Object> vals) {
        getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(vals));
        // 设置组织缓存之后就把成本中心的也清楚
        getPageCache().remove("costaccount");
    }

    /**
     * Returns null when nothing is cached; elements are whatever the JSON decoding produced, so
     * callers convert them with String.valueOf.
     */
    protected List<Object> getOrgCache() {
        String orgId = getPageCache().get(ORG_FIELD);
        if (StringUtils.isNotEmpty(orgId)) {
            return SerializationUtils.fromJsonString(orgId, List.class);
        }
        return null;
    }

    /**
     * Passes the cached org JSON, the first org id, the cost account and the manufacturing org to
     * the bill form; any of them may be null if not yet cached.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        String acctOrg = this.getPageCache().get(ORG_FIELD);
        String costCenter = this.getPageCache().get("costaccount");
        String manuorg = this.getPageCache().get("manuorg");
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        if(!StringUtils.isEmpty(acctOrg)){
            List<Object> orgList = SerializationUtils.fromJsonString(acctOrg, List.class);
            if(orgList!=null && !orgList.isEmpty()){
                bsp.setCustomParam("orgId",orgList.get(0));
            }
        }
        bsp.setCustomParam("costaccount", costCenter);
        bsp.setCustomParam("manuorg",manuorg);
    }

}
