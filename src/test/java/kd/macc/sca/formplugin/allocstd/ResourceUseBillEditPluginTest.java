/*
 * Drives the resource use bill form through resource-use-bill.json: the default run opens a new
 * bill with the scenario's own events, while run swaps in a given event list and then applies a
 * change. Assertions read the view state the form leaves behind: model values, enabled and visible
 * flags, picker rows, imports, notifications and forms shown. Pickers and notices are checked by
 * index in the order the events raise them.
 */
package kd.macc.sca.formplugin.allocstd;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** L1: the resource use bill - F7 limits, params, the org of a new bill, field changes, import hooks and search up. */
public class ResourceUseBillEditPluginTest {

    /**
     * Events are replaced before the change runs, so the change can still edit form, data or
     * events.
     */
    private static JSONObject run(String events, java.util.function.Consumer<JSONObject> change) {
        return Scenarios.run("resource-use-bill.json", s -> {
            s.put("events", JSON.parseArray(events));
            change.accept(s);
        });
    }

    @Test
    public void newBillTakesTheCostCentreAndItsOrgAndLimitsItsPickers() {
        // Without a change the scenario's own events run.
        JSONObject out = Scenarios.run("resource-use-bill.json");
        assertEquals(301, at(out, "view.model.costcenter"));
        // The cost centre is set from the form and its field is disabled.
        assertEquals(false, at(out, "view.enabled.costcenter"));
        assertEquals(101, at(out, "view.model.org"));
        assertEquals(401, at(out, "view.model.workcenter"));
        // Picker 0 offers cost centres 301 and 302, picker 1 only 102 and picker 2 only work
        // centre 401.
        assertEquals(asList(301, 302), at(out, "view.f7.0.rows"));
        assertEquals(asList(102), at(out, "view.f7.1.rows"));
        assertEquals(asList(401), at(out, "view.f7.2.rows"));
        // a cost object already on a row, one of another status and one of another cost centre are not offered
        assertEquals(asList(504), at(out, "view.f7.3.rows"));
        // The first entry row holds material 601, source bill SO-1 and 10 work hours.
        JSONObject row = (JSONObject) at(out, "view.model.entryentity.0");
        assertEquals(601, row.get("material"));
        assertEquals("SO-1", row.get("srcbillnumber"));
        assertEquals(10, row.get("workhour"));
        // the import gets its book date and app, and the ambiguous work centre number resolves to the cost centre's
        assertEquals("2024-03-05", at(out, "view.imports.0.sourceData.bookdate"));
        assertEquals("sca", at(out, "view.imports.0.sourceData.appnum"));
        assertEquals(asList(401), at(out, "view.imports.0.basedata.workcenter"));
        // Search up opens the source bill form pom_mftorderreport at record 701.
        assertEquals("pom_mftorderreport", at(out, "view.formsShown.0.formId"));
        assertEquals(701, at(out, "view.formsShown.0.pkId"));
    }

    @Test
    public void anOrgParamIsKeptOverTheCostCentresOrg() {
        // accountorg 103 in the custom params wins over org 101 of the cost centre.
        JSONObject out = run("[{\"type\":\"open\"}]",
            s -> s.getJSONObject("form").getJSONObject("customParams").put("accountorg", 103));
        assertEquals(103, at(out, "view.model.org"));
    }

    @Test
    public void aProductionOrgParamIsSetAndLockedAndLimitsTheCostCentresOfAMultiFactoryOrg() {
        // The first org becomes multi-factory and manuorg arrives as the string 102, while the
        // model is expected to hold the number 102.
        JSONObject out = run("[{\"type\":\"open\"},{\"type\":\"f7\",\"key\":\"costcenter\",\"entity\":\"bos_costcenter\"}]", s -> {
            s.getJSONObject("data").getJSONArray("bos_org").getJSONObject(0).put("enablemulfactory", true);
            s.getJSONObject("form").getJSONObject("customParams").put("manuorg", "102");
        });
        assertEquals(102, at(out, "view.model.manuorg"));
        assertEquals(false, at(out, "view.enabled.manuorg"));
        assertEquals(true, at(out, "view.visible.manuorg"));
        // With the production org set, the cost centre picker narrows from 301 and 302 to 301
        // alone.
        assertEquals(asList(301), at(out, "view.f7.0.rows"));
    }

    @Test
    public void withoutCostCentreTheCostObjectPickerIsRefusedAndAWorkCentreFillsTheCostCentre() {
        // Without custom params there is no cost centre, so the cost object picker is cancelled
        // with a notice; setting work centre 402 afterwards fills cost centre 302 and org 101.
        JSONObject out = run("[{\"type\":\"open\"},{\"type\":\"f7\",\"key\":\"costobject\"},"
            + "{\"type\":\"setValue\",\"key\":\"workcenter\",\"value\":402}]", s -> s.getJSONObject("form").remove("customParams"));
        assertEquals(true, at(out, "view.f7.0.cancel"));
        assertEquals("先确认成本中心后再选择成本核算对象。", at(out, "view.notifications.0.message"));
        assertEquals(302, at(out, "view.model.costcenter"));
        assertEquals(101, at(out, "view.model.org"));
        assertEquals(402, at(out, "view.model.workcenter"));
    }

    @Test
    public void importWithoutAppIsCancelledAndABillNotImportedCannotSearchUp() {
        // Removing appId cancels the import and removing srcbillid blocks search up; the two
        // notices follow in that order and no form is shown.
        JSONObject out = run("[{\"type\":\"open\"},{\"type\":\"import\",\"sourceData\":{\"bizdate\":\"2024-03-05\"}},"
            + "{\"type\":\"operation\",\"key\":\"searchup\"}]", s -> {
                s.getJSONObject("form").remove("appId");
                s.getJSONObject("form").getJSONObject("values").remove("srcbillid");
            });
        assertEquals(true, at(out, "view.imports.0.cancel"));
        assertEquals(asList("未获取到应用标识，请重新引入", "该单据不是从内部系统引入，不能上查。"),
            asList(at(out, "view.notifications.0.message"), at(out, "view.notifications.1.message")));
        assertEquals(null, at(out, "view.formsShown"));
    }

    @Test
    public void withoutSourceBillTypeSearchUpFindsTheBillAmongTheFourTypes() {
        // With srcbilltype removed, search up still finds record 701 in pom_mftorderreport and no
        // error is raised.
        JSONObject out = run("[{\"type\":\"open\"},{\"type\":\"operation\",\"key\":\"searchup\"}]",
            s -> s.getJSONObject("form").getJSONObject("values").remove("srcbilltype"));
        assertEquals(null, at(out, "error"));
        assertEquals(asList("pom_mftorderreport", 701), asList(at(out, "view.formsShown.0.formId"), at(out, "view.formsShown.0.pkId")));
    }
}
