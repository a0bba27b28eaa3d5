/*
 * Runs the absorbed-cost scenario twice: once as stored, and once with the first bill's source
 * type forced to R. In each case it checks which field group the plugin hides.
 */
package kd.macc.sca.formplugin.calc;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The absorbed-difference bill shows output-bill fields or resource fields by source type. */
public class AbsorbCostEditPluginTest {

    @Test
    public void outputBillSourceHidesResourceFieldsAndOtherSourcesHideOutputFields() {
        JSONObject out = Scenarios.run("absorb-cost-bill.json");
        assertEquals(Boolean.FALSE, at(out, "view.visible.resource"));
        assertEquals(Boolean.FALSE, at(out, "view.visible.resourceusebillno"));
        // A null visibility means the plugin never set it, so the output-bill number keeps the
        // form's own setting.
        assertNull(at(out, "view.visible.outputbillno"));

        JSONObject other = Scenarios.run("absorb-cost-bill.json",
            s -> s.getJSONObject("data").getJSONArray("sca_absorbcost").getJSONObject(0).put("sourcetype", "R"));
        assertEquals(Boolean.FALSE, at(other, "view.visible.outputbillno"));
        assertEquals(Boolean.FALSE, at(other, "view.visible.businessdate"));
        assertNull(at(other, "view.visible.resource"));
    }
}
