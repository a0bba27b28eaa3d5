/*
 * Opens the check-result detail scenario and reads the view state the plugin sets: view status,
 * primary key 971, entry rows and cost-object column visibility. A second run removes costobject
 * from the second entry row, and both columns turn hidden.
 */
package kd.macc.sca.formplugin.calc;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The check result detail opens in view mode; cost-object columns show only when a row has one. */
public class CalCheckResultDetailEditPluginTest {

    @Test
    public void opensTheDetailInViewModeWithCostObjectColumnsWhenARowHasOne() {
        JSONObject out = Scenarios.run("check-result-detail.json");
        assertEquals("VIEW", text(out, "view.status"));
        assertEquals(971, at(out, "view.pkId"));
        // Index 1 is the second entry row, the same row the second run strips of its cost object.
        assertEquals("PO-6", text(out, "view.model.entryentity.1.billno"));
        assertEquals(Boolean.TRUE, at(out, "view.visible.costobject"));
        assertEquals(Boolean.TRUE, at(out, "view.visible.costobjectname"));

        // Removing only this row's costobject hides both columns, so in this data it is the only
        // row that carries a cost object.
        JSONObject none = Scenarios.run("check-result-detail.json", s -> s.getJSONObject("data").getJSONArray("sca_checkdetail")
            .getJSONObject(0).getJSONArray("entryentity").getJSONObject(1).remove("costobject"));
        assertEquals(Boolean.FALSE, at(none, "view.visible.costobject"));
        assertEquals(Boolean.FALSE, at(none, "view.visible.costobjectname"));
    }
}
