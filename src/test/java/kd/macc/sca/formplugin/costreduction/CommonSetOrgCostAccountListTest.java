/*
 * Runs the cost reduction list scenario, appending or removing events and data so that a "new"
 * operation either goes through with its parameters or is refused with a tip.
 */
package kd.macc.sca.formplugin.costreduction;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** D8: a new cost reduction bill needs an org, an initialised book and its restore dimension; the list passes them on. */
public class CommonSetOrgCostAccountListTest {

    @Test
    public void newBillGetsTheOrgBookPeriodAndRestoreDimension() {
        // Appends a showBill event after the scenario's own events.
        JSONObject out = Scenarios.run("cost-reduct-list.json", s -> s.getJSONArray("events").add(new JSONObject().fluentPut("type", "showBill")));
        assertEquals(asList("new"), at(out, "view.operations"));
        JSONObject params = (JSONObject) at(out, "view.formsShown.0.customParams");
        assertEquals(101, params.get("org"));
        assertEquals("201", params.get("costaccount"));
        assertEquals("303", params.get("period"));
        assertEquals("B", params.get("restoredimensioncache"));
        // The book filter offers a single item, book 201, written as "id=name".
        assertEquals(asList("201=Main book"), ((JSONObject) at(out, "view.filterPanel")).getJSONObject("costaccount.id").get("items"));
    }

    /**
     * A refusal shows the tip as the first notification and runs no operation.
     */
    private static void assertRefused(Consumer<JSONObject> change, String tip) {
        JSONObject out = Scenarios.run("cost-reduct-list.json", change);
        assertEquals(tip, text(out, "view.notifications.0.message"));
        assertNull(at(out, "view.operations"));
    }

    @Test
    public void newBillIsRefusedWithoutOrgBookOrRestoreDimension() {
        // Dropping the second event, removing the book start data, or removing the cost
        // parameter's restoredimension each produces its own tip.
        assertRefused(s -> s.getJSONArray("events").remove(1), "请选择核算组织");
        assertRefused(s -> s.getJSONObject("data").remove("sca_startstdcost"), "请选择成本账簿");
        assertRefused(s -> s.getJSONObject("data").getJSONArray("cad_sysparam").getJSONObject(0).remove("restoredimension"),
            "当前成本账簿没有维护实际成本还原计算维度，请先在成本参数-成本核算参数进行维护");
    }
}
