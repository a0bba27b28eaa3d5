/*
 * Opens the finish difference bill over "finish-diff-bill.json" and checks the manufacturing org's
 * visibility and the track-down list. Edits clear multi-factory or change the bill number.
 */
package kd.macc.sca.formplugin.difftransfer;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** D1: the finish difference bill shows the factory only for multi-factory orgs and tracks down to its difference bills. */
public class FinishDiffEditPluginTest {

    @Test
    public void trackDownListsTheDifferenceBillsMadeFromThisBill() {
        JSONObject out = Scenarios.run("finish-diff-bill.json");
        assertEquals(true, at(out, "view.visible.manuorg"));
        assertEquals("cal_stdcostdiffbill", text(out, "view.formsShown.0.billFormId"));
        // The list gets two filters: the ids of difference bills 951 and 952, and a source bill
        // number of FD-1.
        assertEquals("id in (951,952)", text(out, "view.formsShown.0.listFilters.0"));
        assertEquals("entryentity.srcbillnum = 'FD-1'", text(out, "view.formsShown.0.listFilters.1"));
    }

    @Test
    public void aSingleFactoryOrgHidesTheFactory() {
        JSONObject out = Scenarios.run("finish-diff-bill.json",
            s -> s.getJSONObject("data").getJSONArray("bos_org").getJSONObject(0).remove("enablemulfactory"));
        assertEquals(false, at(out, "view.visible.manuorg"));
    }

    @Test
    public void withoutDifferenceBillsTrackDownOnlyTips() {
        JSONObject out = Scenarios.run("finish-diff-bill.json",
            s -> s.getJSONObject("data").getJSONArray("sca_finishdiff").getJSONObject(0).put("billno", "FD-9"));
        assertEquals("没有下查的单据。", text(out, "view.notifications.0.message"));
        assertNull(at(out, "view.formsShown"));
    }
}
