/*
 * Drives a list whose toolbar creates cost-reduction bills. It limits the cost account dropdown to
 * accounts started for the selected org. Before the tblnew button proceeds, it checks that an org,
 * a cost account and a cost parameter exist, then passes those selections to the opened bill. The
 * selections live in the page cache under ORG_FIELD, costaccount and period, and validateTblNew
 * writes the restoredimension entry that beforeShowBill later forwards.
 */
package kd.macc.sca.formplugin.costreduction;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.CostReductHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

import net.sf.json.JSONArray;

public class CommonSetOrgCostAccountList extends BaseOrgAndCostAccountListPlugin {

    /**
     * Serves both as the page-cache key and as the custom parameter name the bill form reads to
     * configure prdorg.
     */
    private static final String RESTOREDIM_CACHE_KEY = "restoredimensioncache";

    @Override
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        // The list's entity name picks the reset: the two cost-reduction result entities use
        // resetOrgNoPerm, and every other entity keeps the parent behaviour.
        String entityId = ((IListView) getView()).getListModel().getDataEntityType().getName();
        if ("sca_costrecovry".equals(entityId) || "sca_halfprdhide".equals(entityId)) {
            resetOrgNoPerm(commonFilterColumn, orgIdList);
        } else {
            super.resetOrg(commonFilterColumn, orgIdList);
        }
    }

    @Override
    protected String getOrgFileName() {
        return "null";
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        parameter.setCustomParam("org", getSelectOrgId());
        parameter.setCustomParam("costaccount", getPageCache().get("costaccount"));
        parameter.setCustomParam("period", getPageCache().get("period"));
        // Holds the value from the last successful tblnew check and stays absent until then, in
        // which case the bill shows prdorg without making it mandatory.
        parameter.setCustomParam(RESTOREDIM_CACHE_KEY, getPageCache().get(RESTOREDIM_CACHE_KEY));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
        case "tblnew":
            validateTblNew(evt);
            break;
        default:
            break;
        }
    }

    private void validateTblNew(BeforeItemClickEvent evt) {
        // Each failed check shows a tip and cancels the click, so the new bill does not open
        // without an org, a cost account and a cost parameter.
        Long orgId = getSelectOrgId();
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择核算组织", "CommonSetOrgCostAccountList_0", "macc-sca-form"));
            evt.setCancel(true);
            return;
        }
        String costaccountId = getPageCache().get("costaccount");
        if (CadEmptyUtils.isEmpty(costaccountId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择成本账簿", "CommonSetOrgCostAccountList_1", "macc-sca-form"));
            evt.setCancel(true);
            return;
        }

        // The cached cost account id is a string and is parsed to Long here; the lookup also uses
        // the form's app id.
        DynamicObject dynamicObject =
            CostReductHelper.getCostParam(orgId, Long.valueOf(costaccountId), this.getView().getFormShowParameter().getAppId());
        if (dynamicObject == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("当前成本账簿没有维护实际成本还原计算维度，请先在成本参数-成本核算参数进行维护",
                    "CommonSetOrgCostAccountList_2", "macc-sca-form"));
            evt.setCancel(true);
            return;
        }
        getPageCache().put(RESTOREDIM_CACHE_KEY, dynamicObject.getString("restoredimension"));
    }

    private Long getSelectOrgId() {
        String orgId = getPageCache().get(ORG_FIELD);
        if (CadEmptyUtils.isEmpty(orgId)) {
            return null;
        }
        // The org cache entry is JSON array text and only its first element is used, so
        // ["100","200"] yields 100, while an empty array yields null like a missing entry.
        JSONArray orgArr = JSONArray.fromObject(orgId);
        if (!orgArr.isEmpty()) {
            return Long.valueOf(orgArr.getString(0));
        }
        return null;
    }

    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        if (CollectionUtils.isEmpty(orgId)) {
            return new ArrayList<>(1);
        }
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name";
        // Only the first org is queried, and only entries that are enabled, initialised and point
        // to an enabled cost account qualify.
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId.get(0).toString()));
        filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        filter.and(new QFilter("entryentity.isinit", "=", Boolean.TRUE));
        filter.and(new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE));

        String appnum = AppIdHelper.getCurAppNum(getView());
        // The app number filter is added only for a non-empty app number; without one the query is
        // not narrowed by app.
        if (!StringUtils.isEmpty(appnum)) {
            filter.and("appnum", "=", appnum);
        }

        DynamicObjectCollection dObjectCollec = QueryServiceHelper.query("sca_startstdcost", fields, filter.toArray(),
            "entryentity.costaccount.ismainaccount desc,entryentity.costaccount.number");
        List<ComboItem> costAccountItems = new ArrayList<>();
        for (DynamicObject dy : dObjectCollec) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(dy.getString("name")));
            item.setValue(dy.getString("id"));
            // Several start entries can return the same account, so an item equal to one already
            // added is skipped and the first position is kept.
            if (!costAccountItems.contains(item)) {
                costAccountItems.add(item);
            }
        }
        return costAccountItems;
    }

}
