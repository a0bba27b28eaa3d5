/*
 * Opens the cost reduction bill with the list's parameters, then checks the header defaults and
 * how restoredimensioncache sets the production org's visibility and required flag.
 */
package kd.macc.sca.formplugin.costreduction;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** D8: a new cost reduction bill takes the list's org, book and period, and shows the production org by restore dimension. */
public class CommonSetOrgCostAccountPluginTest {

    /**
     * Sets restoredimensioncache to the given value, null included.
     */
    private static JSONObject run(Object restoreDimension) {
        return Scenarios.run("cost-reduct-bill.json",
            s -> s.getJSONObject("form").getJSONObject("customParams").put("restoredimensioncache", restoreDimension));
    }

    @Test
    public void byProductionOrgTheProductionOrgIsShownAndRequired() {
        JSONObject out = Scenarios.run("cost-reduct-bill.json");
        assertEquals(101, at(out, "view.model.org"));
        assertEquals(201, at(out, "view.model.costaccount"));
        assertEquals(303, at(out, "view.model.period"));
        // In the unedited scenario the production org is shown and must be filled in.
        assertEquals(true, at(out, "view.visible.prdorg"));
        assertEquals(true, at(out, "view.controls.prdorg.mustInput"));
    }

    @Test
    public void byOrgTheProductionOrgIsHidden() {
        JSONObject out = run("A");
        assertEquals(false, at(out, "view.visible.prdorg"));
    }

    @Test
    public void withoutRestoreDimensionTheProductionOrgIsShownButOptional() {
        JSONObject out = run(null);
        assertEquals(true, at(out, "view.visible.prdorg"));
        // No view.controls entry means the required flag was never set.
        assertNull(at(out, "view.controls"));
    }

    @Test
    public void aBillWithoutPeriodFieldTakesNoPeriod() {
        JSONObject out = Scenarios.run("cost-reduct-bill.json",
            s -> s.getJSONObject("form").getJSONArray("basedata").remove("period"));
        assertNull(at(out, "view.model.period"));
    }
}
