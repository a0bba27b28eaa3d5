/*
 * Handles the purchase price difference list (sca_purchpricediff), whose cost account choices come
 * from StartCostHelper. Its import button copies cost adjustment bills (cal_costadjust_subentity)
 * into new difference bills. Only adjustments whose bill number is not yet in the list and that
 * match the fixed status, create type, diff type and business type codes are copied. Each
 * entry/subentry pair becomes one row. setCostcenterAndAuxpty first fills two lookups, one for the
 * cost center of each bill's storage org and one for the price-affecting auxiliary properties, and
 * the copy loop reads both. The "searchup" button opens the source adjustment bills for selected
 * rows that were imported this way.
 */
package kd.macc.sca.formplugin.difftransfer;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

@Deprecated
public class PurchPriceDiffListPlugin extends BaseOrgAndCostAccountListPlugin {
    /**
     * Toolbar key registered in registerListener and matched in itemClick.
     */
    private static final String BAR_IMPORTCOSTADJ = "importcostadj";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BAR_IMPORTCOSTADJ});
    }

    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        // Only the first org id is used. A null or empty list yields no cost account choices.
        if(!CadEmptyUtils.isEmpty(orgId)){
            Long id = Long.valueOf(orgId.get(0).toString());
            return StartCostHelper.getCostAccountItems(id, AppIdHelper.getCurAppNum(this.getView()));
        }
        return new ArrayList<>();
    }

    @Override
    public void itemClick(ItemClickEvent evt){

        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case BAR_IMPORTCOSTADJ:
                // Any exception from the sync is shown as an error notification with its text. The
                // list refreshes whether or not the sync succeeded.
                try {
                    syncCostAdjust();
                } catch (Exception ex) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("引入数据报错：%s", "PurchPriceDiffListPlugin_0", "macc-sca-form", new Object[0]), new Object[]{ex.toString()}));
                }
                this.getView().invokeOperation("refresh");
                break;
            case "searchup":
                searchUpManuBill();
                break;
            default:
                break;
        }
    }
    private void searchUpManuBill() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要上查的采购价差归集单据。", "PurchPriceDiffListPlugin_1", "macc-sca-form", new Object[0]));
            return;
        }
        Object[] primaryKeys = rows.getPrimaryKeyValues();
        // Only rows with source "1" and a positive sourcebill qualify, and the others are skipped
        // silently. For example, if three rows are selected and one has no source bill, two source
        // bills are opened.
        QFilter qfSource = new QFilter("source", "=", "1");
        QFilter qfId = new QFilter("id", "in", primaryKeys);
        QFilter qfSourceBill = new QFilter("sourcebill", ">", 0L);
        DynamicObjectCollection purchPriceDiffs = QueryServiceHelper.query("sca_purchpricediff", "billno,sourcebill", new QFilter[] { qfId, qfSource, qfSourceBill });
        if (purchPriceDiffs.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("来源为内部系统引入的采购价差归集单据才能上查。", "PurchPriceDiffListPlugin_2", "macc-sca-form", new Object[0]));
            return;
        }


        List<Object> ids = new ArrayList<>(10);
        purchPriceDiffs.forEach(p -> ids.add(p.getString("sourcebill")));
        SrcBillShowerUtils.showSearchUpBill(this.getView(), "cal_costadjust_subentity", ids);
    }
    private void syncCostAdjust() {
        String org = this.getPageCache().get("org");
        String costAccount = this.getPageCache().get("costaccount");
        // The org cache holds a JSON array of ids, for example "[100,200]" gives [100, 200]. Every
        // cached org is used here, unlike the cost account combo, which uses the first one only.
        List<Long> orgArray = JSONObject.parseArray(org, Long.class);

        Set<String> billnoSet = new HashSet<>();

        // Duplicates are detected by bill number. Each new bill copies its adjustment's billno, so
        // an adjustment already imported is excluded by the "not in" filter below.
        setBillnos(billnoSet);

        QFilter qFOrg = new QFilter("calorg", "in", orgArray);

        QFilter qFBillno = new QFilter("billno", "not in", billnoSet);

        QFilter qFStatus = new QFilter("billstatus", "=", "C");

        QFilter qFCreateType = new QFilter("createtype", "in", new String[] { "G", "H", "K" });

        QFilter qFdiffType = new QFilter("difftype","=", "A");

        QFilter qFbizType = new QFilter("biztype","=", "B");


        if (!CadEmptyUtils.isEmpty(costAccount)) {
            // The cost account condition is and-ed onto the org filter only when an account is
            // cached. Otherwise all accounts of those orgs qualify.
            qFOrg.and(new QFilter("costaccount", "=", Long.valueOf(costAccount)));
        }
        // This load only collects the matching keys. The full bills, including entries and
        // subentries, are loaded by id further down.
        DynamicObject[] costAdjustIds = BusinessDataServiceHelper.load("cal_costadjust_subentity", "id,number", new QFilter[] { qFStatus, qFOrg, qFCreateType, qFBillno, qFdiffType, qFbizType });
        if (CadEmptyUtils.isEmpty(costAdjustIds)) {
            // When nothing matches, a success message is shown and nothing is saved.
            this.getView().showSuccessNotification(ResManager.loadKDString("已经同步到最新了。", "PurchPriceDiffListPlugin_3", "macc-sca-form", new Object[0]));
            return;
        }
        Set<Long> caIds = new HashSet<>(16);
        for (DynamicObject ca : costAdjustIds) {
            Long caId = (Long)ca.getPkValue();
            caIds.add(caId);
        }
        DynamicObject[] costAdjustBill = BusinessDataServiceHelper.load(caIds.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));


        // Maps an adjustment id to a map from storage org id to cost center id, for example {1:
        // {7: 50}}.
        Map<Long, Map<Long, Long>> costCenterMap = new HashMap<>();

        // Maps an auxiliary property id to itself. It holds only properties found on materials
        // that match the filters in setCostcenterAndAuxpty.
        Map<Long, Long> auxptyMap = new HashMap<>();

        setCostcenterAndAuxpty(costAdjustBill, costCenterMap, auxptyMap);
        List<DynamicObject> purchPricBills = new ArrayList<>();
        int count = 0;
        for (DynamicObject costAdjust : costAdjustBill) {
            Long id = (Long)costAdjust.getPkValue();
            String billno = costAdjust.getString("billno");
            // A bill with no resolved cost center for any of its storage orgs is skipped and not
            // counted. Because its billno is never saved, the next sync picks it up again.
            if (costCenterMap.containsKey(id)) {
                DynamicObject purchPric = BusinessDataServiceHelper.newDynamicObject("sca_purchpricediff");
                purchPric.set("billno", billno);
                purchPric.set("org", costAdjust.getDynamicObject("calorg"));
                purchPric.set("costaccount", costAdjust.getDynamicObject("costaccount"));
                purchPric.set("currency", costAdjust.getDynamicObject("currency"));
                purchPric.set("costadjustnum", costAdjust.getString("billno"));
                purchPric.set("createtype", costAdjust.getString("createtype"));
                purchPric.set("billtype", costAdjust.getDynamicObject("billtype"));
                purchPric.set("bizdate", costAdjust.getDate("bizdate"));
                // Source "1" together with sourcebill is what searchUpManuBill requires before it
                // can show the originating adjustment.
                purchPric.set("source", "1");
                purchPric.set("sourcebill", costAdjust.getLong("id"));
                purchPric.set("billstatus", "A");
                purchPric.set("creator", costAdjust.getLong("creator.id"));
                purchPric.set("createtime", costAdjust.getDate("createtime"));
                List<DynamicObject> costAdjustentry = costAdjust.getDynamicObjectCollection("entryentity");
                DynamicObjectCollection purchPricEntrys = purchPric.getDynamicObjectCollection("entryentity");
                if (!CadEmptyUtils.isEmpty(costAdjustentry)) {
                    for (DynamicObject entry : costAdjustentry) {

                        List<DynamicObject> subCostAdjustentry = entry.getDynamicObjectCollection("subentryentity");
                        // Each subentry adds one row, so an entry without subentries adds nothing.
                        if (!CadEmptyUtils.isEmpty(subCostAdjustentry))
                            for (DynamicObject subEntry : subCostAdjustentry) {
                                DynamicObject addNew = purchPricEntrys.addNew();
                                long storageOrgId = entry.getLong("storageorgunit.id");

                                // This can be null when this entry's storage org has no cost
                                // center, even though another org on the same bill had one.
                                addNew.set("costcenter", costCenterMap.get(id).get(storageOrgId));
                                addNew.set("storageorgunit", entry.getDynamicObject("storageorgunit"));
                                addNew.set("material", entry.getDynamicObject("material"));
                                addNew.set("version", entry.getDynamicObject("mversion"));
                                long assistId = entry.getLong("assist.id");
                                // A property id that is missing from auxptyMap leaves auxpty null
                                // on the row.
                                addNew.set("auxpty", auxptyMap.get(assistId));
                                addNew.set("element", subEntry.getDynamicObject("costelement"));
                                addNew.set("subelement", subEntry.getDynamicObject("costsubelement"));
                                addNew.set("adjustamt", subEntry.getBigDecimal("sub_adjustamt"));
                            }
                    }
                }
                purchPricBills.add(purchPric);
                count++;
            }
        }
        // All built bills are saved in one call.
        SaveServiceHelper.save(purchPricBills.toArray(new DynamicObject[0]));
        if (count > 0) {
            // The count equals the number of bills built, and the message stays for 3000 ms.
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功引入%s条数据。", "PurchPriceDiffListPlugin_4", "macc-sca-form", new Object[0]), new Object[] { Integer.valueOf(count) }), Integer.valueOf(3000));
        }
    }

    private void setBillnos(Set<String> billnoSet) {
        // No filter is applied, so the number of every existing difference bill is read.
        DynamicObjectCollection billQuery = QueryServiceHelper.query("sca_purchpricediff", "billno", new QFilter[0]);
        for (DynamicObject dynamicObject : billQuery) {
            String billno = dynamicObject.getString("billno");
            billnoSet.add(billno);
        }
    }


    /**
     * Fills the two maps supplied by the caller. Storage org ids are gathered per bill so that a
     * single cost center query can cover every bill.
     */
    private void setCostcenterAndAuxpty(DynamicObject[] costAdjustBill, Map<Long, Map<Long, Long>> costCenterMap, Map<Long, Long> auxptyMap) {
        Set<Long> orgSet = new HashSet<>();
        Map<Long, Set<Long>> dataMap = new HashMap<>();
        Set<Long> auxptySet = new HashSet<>();

        for (DynamicObject dynamicObject : costAdjustBill) {
            long id = dynamicObject.getLong("id");
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (!CadEmptyUtils.isEmpty(entryEntity))
                for (DynamicObject entry : entryEntity) {
                    Long orgId = entry.getLong("storageorgunit.id");
                    if (!CadEmptyUtils.isEmpty(orgId)) {
                        orgSet.add(orgId);
                        // dataMap links each storage org to the bills that use it. For example,
                        // org 7 used in bills 1 and 2 plus a source row (cost center 50, data 7)
                        // gives {1: {7: 50}, 2: {7: 50}}.
                        dataMap.computeIfAbsent(orgId, k -> new HashSet<>()).add(id);
                    }
                    Long auxptyId = entry.getLong("assist.id");
                    if (!CadEmptyUtils.isEmpty(auxptyId)) {
                        auxptySet.add(auxptyId);
                    }
                }
        }
        QFilter qFOrg = new QFilter("data", "in", orgSet);
        DynamicObjectCollection costCenterQuery = QueryServiceHelper.query("bos_costcentersource", "costcenter,data", new QFilter[] { qFOrg });
        if (!CadEmptyUtils.isEmpty(costCenterQuery)) {
            for (DynamicObject dynamicObject : costCenterQuery) {
                long cid = dynamicObject.getLong("costcenter");
                long oid = dynamicObject.getLong("data");
                // This guard ensures dataMap has an entry for oid before its set is iterated.
                if (orgSet.contains(oid))
                    for (Long id : dataMap.get(oid)) {
                        // If an org has several cost center rows, the last one read wins for every
                        // bill that uses that org.
                        costCenterMap.computeIfAbsent(id, k -> new HashMap<>()).put(oid, cid);
                    }
            }
        }

        QFilter qFAuxpty = new QFilter("auxptyentry.auxpty", "in", auxptySet);
        QFilter qFEnable = new QFilter("enable", "=", "1");
        QFilter qFStatus = new QFilter("status", "=", "C");
        // Only properties flagged as affecting price, on materials with enable "1" and status "C",
        // are kept.
        QFilter qFPrice = new QFilter("auxptyentry.isaffectprice", "=", Boolean.TRUE);
        DynamicObjectCollection matQuery = QueryServiceHelper.query("bd_material", "id,auxptyentry.auxpty", new QFilter[] { qFAuxpty, qFStatus, qFEnable, qFPrice });
        if (!CadEmptyUtils.isEmpty(matQuery))
            for (DynamicObject dynamicObject : matQuery) {
                // A query row holds one auxptyentry row: its auxiliary property id.
                Long pkValue = dynamicObject.getLong("auxptyentry.auxpty");
                // The id maps to itself, so the lookup in syncCostAdjust returns a value only for
                // properties that passed the material query.
                auxptyMap.put(pkValue, pkValue);
            }
    }


}
