/*
 * Drives the work quantity collection list through work-qty-collec-list.json and checks the filter
 * panel, the import from other systems, the collection config lookup, the list filter and the
 * precision of the quantity column. IMPORT is a fixed event script, and run swaps in such a script
 * before applying the test's change to the scenario.
 */
package kd.macc.sca.formplugin.allocstd;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** L5: the work quantity collection list - filter panel, import from other systems, config lookup, list filter and column precision. */
public class WorkQtyCollecListPluginTest {

    /**
     * Open, build the filter panel for three columns, click sysimport, await pending work, then
     * close the importResult dialog; fastjson accepts the single quotes.
     */
    private static final String IMPORT = "[{'type':'open'},{'type':'filterInit','columns':['org.id','costcenter.name','manuorg.name']},"
        + "{'type':'itemClick','key':'sysimport'},{'type':'await'},{'type':'closed','actionId':'importResult'}]";

    /**
     * Events are replaced before the change runs, so the change sees and may edit them.
     */
    private static JSONObject run(String events, Consumer<JSONObject> change) {
        return Scenarios.run("work-qty-collec-list.json", s -> {
            s.put("events", JSON.parseArray(events));
            change.accept(s);
        });
    }

    @Test
    public void panelImportConfigFilterAndPrecision() {
        JSONObject out = Scenarios.run("work-qty-collec-list.json");
        JSONObject panel = (JSONObject) at(out, "view.filterPanel");
        // Items are written as id=name; org 101 is also the default.
        assertEquals(asList("101=Acct org"), panel.getJSONObject("org.id").get("items"));
        assertEquals(asList("101"), panel.getJSONObject("org.id").get("defaults"));
        // production cost centres of the user's production orgs only
        assertEquals(asList("301=Cutting"), panel.getJSONObject("costcenter.name").get("items"));
        assertEquals(asList("102=Plant one"), panel.getJSONObject("manuorg.name").get("items"));
        // the import of the chosen cost centre for the user's production orgs, its result shown and the list refreshed
        assertEquals(asList(101, asList(301), asList(102), "sca"), ((java.util.List<?>) at(out, "calls.0.args")).subList(0, 4));
        assertEquals("2 bills imported", at(out, "view.notifications.0.message"));
        // A refresh is the only operation run after the import.
        assertEquals(asList("refresh"), at(out, "view.operations"));
        // Form index 1 is the config list limited to ids 981 and 982; form index 2 receives cost
        // centre 301 as a string param.
        assertEquals("cad_collconfig", at(out, "view.formsShown.1.billFormId"));
        assertEquals(asList("id in (981,982)"), at(out, "view.formsShown.1.listFilters"));
        assertEquals("301", at(out, "view.formsShown.2.customParams.costcenterId"));
        // bills of the app, of the user's production orgs or none, and of the searched cost centre
        assertEquals(asList("manuorg in (102,0)", "appnum = 'sca'"), at(out, "view.listFilters"));
        // Rows 83 and 81 are listed in that order.
        assertEquals(asList(83, 81), at(out, "view.listRows"));
        // By default the quantity is rounded to two places; with precisionaccount 2 on the unit
        // the same first value is cut to 12.34 instead of rounded to 12.35.
        assertEquals("12.35", at(out, "view.controls.billlistap.entryqty#0"));
        assertEquals("0.76", at(out, "view.controls.billlistap.entryqty#1"));
        // Bill number, business date and cost centre name stay fixed in the list.
        assertEquals(asList("billno", "bizdate", "costcenter.name"), at(out, "view.fixedColumns"));
    }

    @Test
    public void aFailedImportShowsItsError() {
        // The service throws no source bills; the notice shows the exception class with that text,
        // and the progress error keeps the bare message.
        JSONObject out = run(IMPORT, s -> s.getJSONObject("services").put("cad.WorkQtyCollectServiceHelper.importWorkQtyCollect",
            JSON.parseObject("{'throw':'no source bills'}")));
        assertEquals("error", at(out, "view.notifications.0.type"));
        assertTrue(at(out, "view.notifications.0.message").toString().contains("引入失败：kd.bos.exception.KDBizException: no source bills"));
        assertEquals("no source bills", at(out, "records.progressErrors.0.message"));
    }

    @Test
    public void importNeedsACostObjectRuleAndACollectionConfig() {
        // Without a cost object rule the import stops with a notice before any form is shown.
        JSONObject out = run(IMPORT, s -> s.getJSONObject("data").remove("cad_costobjectrule"));
        assertEquals("没有可用的成本核算对象规则。", at(out, "view.notifications.0.message"));
        assertEquals(asList(), at(out, "view.formsShown"));
        // Without a collection config it stops with a notice before the remote call.
        out = run(IMPORT, s -> s.getJSONObject("data").remove("cad_collconfig"));
        assertEquals("没有可用的作业数量归集方案。", at(out, "view.notifications.0.message"));
        assertEquals(asList(), at(out, "calls"));
    }

    @Test
    public void aNewBillNeedsAnOrgAndTruncatingUnitsCutTheQuantity() {
        // The first measure unit gets precisionaccount 2, and clicking tblnew with no org is
        // refused with a notice.
        JSONObject out = run("[{'type':'open'},{'type':'itemClick','key':'tblnew'}]",
            s -> s.getJSONObject("data").getJSONArray("bd_measureunits").getJSONObject(0).put("precisionaccount", "2"));
        assertEquals("不能新增。核算组织为空", at(out, "view.notifications.0.message"));
        assertEquals("12.34", at(out, "view.controls.billlistap.entryqty#0"));
    }

    @Test
    public void choosingAnotherOrgDropsTheCostCentreAndRebuildsTheChoices() {
        // The second search switches org to 105 while keeping cost centre 301.
        JSONObject out = run("[{'type':'open'},{'type':'filterInit','columns':['org.id','costcenter.name','manuorg.name']},"
            + "{'type':'filterSearch','values':[{'field':'costcenter.name','value':'301'}]},"
            + "{'type':'filterSearch','values':[{'field':'org.id','value':'105'},{'field':'costcenter.name','value':'301'}]}]", s -> {
                // Adds org 105, user 7's permission on it and cost centre 305 of org 105, so the
                // new org has a choice of its own.
                JSONObject data = s.getJSONObject("data");
                data.getJSONArray("bos_org").add(JSON.parseObject("{'id':105,'name':'Acct two','functions':['10']}"));
                data.getJSONArray("perm_user").add(JSON.parseObject("{'user':7,'org':105}"));
                data.getJSONArray("bos_costcenter").add(JSON.parseObject(
                    "{'id':305,'name':'Paint','accountorg':105,'orgduty':95,'status':'C','enable':true}"));
            });
        // Only org.id remains among the search values: the cost centre of the old org is dropped,
        // the cached orgId becomes 105, mulcostcenter is cleared and the panel offers only 305.
        assertEquals(asList("org.id"), asList(((JSONObject) at(out, "view.searchValues")).keySet().toArray()));
        assertEquals("105", at(out, "view.cache.orgId"));
        assertNull(at(out, "view.cache.mulcostcenter"));
        assertEquals(asList("305=Paint"), ((JSONObject) at(out, "view.filterPanel")).getJSONObject("costcenter.name").get("items"));
    }

    @Test
    public void aLookupListSearchedByOrgAndProductionOrgTakesBoth() {
        // In lookUp mode a search by org and production org keeps both in the cache without
        // raising an error.
        JSONObject out = run("[{'type':'open'},{'type':'filterInit','columns':['org.id','manuorg.name']},"
            + "{'type':'filterSearch','values':[{'field':'org.id','value':'101'},{'field':'manuorg.name','value':'102'}]}]",
            s -> s.getJSONObject("form").put("lookUp", true));
        assertNull(at(out, "error"));
        assertEquals(asList("101", "102"), asList(at(out, "view.cache.orgId"), at(out, "view.cache.manuorgId")));
    }
}
