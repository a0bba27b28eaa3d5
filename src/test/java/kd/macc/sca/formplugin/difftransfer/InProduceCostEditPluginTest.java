/*
 * Opens the in-produce cost bill with multi-factory enabled and disabled on the org, and checks
 * whether manuorg is visible.
 */
package kd.macc.sca.formplugin.difftransfer;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** D2: the in-produce cost bill shows the manufacturing org only for an org with several factories. */
public class InProduceCostEditPluginTest {

    private static JSONObject open(boolean multiFactory) {
        return Scenarios.run("in-produce-cost-list.json", s -> {
            s.getJSONObject("data").getJSONArray("bos_org").getJSONObject(0).put("enablemulfactory", multiFactory);
            // Reuses the list scenario's data but replaces its form with bill 800 in EDIT status
            // and drops its events, so the list's events are not replayed.
            s.put("form", JSONObject.parseObject("{'entity':'sca_inproducecost','kind':'bill','appId':'sca','status':'EDIT','pk':800,"
                + "'basedata':['org'],'plugins':['kd.macc.sca.formplugin.difftransfer.InProduceCostEditPlugin']}"));
            s.remove("events");
        });
    }

    @Test
    public void manufacturingOrgIsShownOnlyForAMultiFactoryOrg() {
        assertEquals(true, at(open(true), "view.visible.manuorg"));
        assertEquals(false, at(open(false), "view.visible.manuorg"));
    }
}
