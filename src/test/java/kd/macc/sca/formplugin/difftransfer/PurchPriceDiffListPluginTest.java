/*
 * Runs the purchase price difference list scenario and checks three things: the import of
 * cost-adjust bills, the cost account choices in the filter panel, and search-up to a source bill.
 * The assertSearchUpTip helper swaps the form's selection and removes one fixture event before the
 * run. It then expects a tip and no form shown, so the refusal paths are tested without the normal
 * search-up succeeding.
 */
package kd.macc.sca.formplugin.difftransfer;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** D3: the purchase price difference list imports audited cost-adjust bills and searches up to them. */
public class PurchPriceDiffListPluginTest {

    @Test
    public void importCopiesEachNewAuditedCostAdjustBillWithACostCenterOneRowPerSubEntryWithItsPriceAffectingAuxiliaryProperty() {
        JSONObject out = Scenarios.run("purch-price-diff-list.json");
        JSONArray inserted = (JSONArray) at(out, "changes.sca_purchpricediff.inserted");
        assertEquals(1, inserted.size());
        // The copy keeps the source bill number, points sourcebill at 600 and starts in status
        // "A".
        assertEquals("CA-1", text(inserted, "0.billno"));
        assertEquals(600, at(inserted, "0.sourcebill"));
        assertEquals("A", text(inserted, "0.billstatus"));
        // There is one row per sub entry. Both rows keep cost center 300, with elements 900 and
        // 901 carrying 5 and 2.
        assertEquals(asList(300, 300), asList(at(inserted, "0.entryentity.0.costcenter"), at(inserted, "0.entryentity.1.costcenter")));
        assertEquals(asList(900, 901), asList(at(inserted, "0.entryentity.0.element"), at(inserted, "0.entryentity.1.element")));
        assertEquals(asList(5, 2), asList(at(inserted, "0.entryentity.0.adjustamt"), at(inserted, "0.entryentity.1.adjustamt")));
        // the entry's auxiliary property affects the material's price
        assertEquals(asList(960, 960), asList(at(inserted, "0.entryentity.0.auxpty"), at(inserted, "0.entryentity.1.auxpty")));
        assertEquals("成功引入1条数据。", text(out, "view.notifications.0.message"));
        // After the notification, the list records a single refresh operation.
        assertEquals(asList("refresh"), at(out, "view.operations"));
    }

    @Test
    public void costAccountChoicesAreTheOrgsBooksStartedInThisApp() {
        JSONObject out = Scenarios.run("purch-price-diff-list.json");
        // The filter items are "id=name" strings, and only book 201 is offered.
        assertEquals(asList("201=Main book"), ((JSONObject) at(out, "view.filterPanel")).getJSONObject("costaccount.id").get("items"));
    }

    @Test
    public void searchUpOpensTheSourceCostAdjustBill() {
        JSONObject out = Scenarios.run("purch-price-diff-list.json");
        assertEquals("cal_costadjust_subentity", text(out, "view.formsShown.0.formId"));
        // The shown form is the cost-adjust sub entity, and its pkId 603 is passed as a string.
        assertEquals("603", text(out, "view.formsShown.0.pkId"));
    }

    /**
     * The selection replaces the form's own selection, so an empty array or a bill id can drive
     * the refusal paths.
     */
    private static void assertSearchUpTip(Object selection, String tip) {
        JSONObject out = Scenarios.run("purch-price-diff-list.json", s -> {
            s.getJSONObject("form").put("selection", selection);
            s.getJSONArray("events").remove(2);
        });
        assertEquals(tip, text(out, "view.notifications.0.message"));
        assertNull(at(out, "view.formsShown"));
    }

    @Test
    public void searchUpNeedsASelectedBillImportedFromInside() {
        // An empty selection gives the select-a-bill tip. Bill 701 gives the tip reserved for
        // bills not imported from the internal system.
        assertSearchUpTip(new JSONArray(), "请选择需要上查的采购价差归集单据。");
        assertSearchUpTip(asList(701), "来源为内部系统引入的采购价差归集单据才能上查。");
    }
}
