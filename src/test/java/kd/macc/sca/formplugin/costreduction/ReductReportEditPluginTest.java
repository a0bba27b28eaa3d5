/*
 * Opens the reduction report over "reduct-report.json" as a saved report, as a linked check report
 * by custparam, and as a calculation report. It reads labels, row colours, hidden panels and the
 * forms the page opens.
 */
package kd.macc.sca.formplugin.costreduction;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** D9: the cost reduction report shows its counts and colours, and links to the check report and its details. */
public class ReductReportEditPluginTest {

    @Test
    public void reportShowsTheProductCountTimeUsedColoursAndLinksToTheCheckReport() {
        JSONObject out = Scenarios.run("reduct-report.json");
        // The time-used label shows minutes and seconds; the first row is coloured green and the
        // second red.
        assertEquals(asList("2", "1分5秒"), asList(text(out, "view.controls.labsuccesscocount.text"), text(out, "view.controls.labusetime.text")));
        assertEquals(asList("#1BA854", "#FB2323"), asList(at(out, "view.controls.entryentity.cellStyles.0.foreColor"),
            at(out, "view.controls.entryentity.cellStyles.1.foreColor")));
        assertEquals("sca_reductreport", text(out, "view.formsShown.0.formId"));
        JSONObject custparam = JSONObject.parseObject(text(out, "view.formsShown.0.customParams.custparam"));
        // The link passes check report id 961 and showReport "1" in a JSON custparam.
        assertEquals(asList(961, "1"), asList(custparam.get("checkResultId"), custparam.get("showReport")));
    }

    @Test
    public void theLinkedCheckReportOpensReadOnlyWithItsPanelsHiddenAndLinksToDetails() {
        JSONObject out = Scenarios.run("reduct-report.json", s -> {
            JSONObject form = s.getJSONObject("form");
            // Opened with no pk, in ADDNEW status and with only that custparam, the page loads
            // report 961 in VIEW status and hides flexpanelap3.
            form.remove("pk");
            form.put("status", "ADDNEW");
            form.put("customParams", JSONObject.parseObject("{'custparam':'{\"checkResultId\":961,\"showReport\":\"1\"}'}"));
        });
        assertEquals(asList(961, "VIEW"), asList(at(out, "view.pkId"), text(out, "view.status")));
        assertEquals(false, at(out, "view.visible.flexpanelap3"));
        assertEquals("sca_reductcheckdetail", text(out, "view.formsShown.0.formId"));
        // Its detail link passes entry id 9611.
        assertEquals(9611, at(out, "view.formsShown.0.customParams.entryId"));
    }

    @Test
    public void aCalculationReportHidesItsSummaryPanels() {
        JSONObject out = Scenarios.run("reduct-report.json",
            s -> s.getJSONObject("data").getJSONArray("sca_reductreport").getJSONObject(0).put("billtype", "1"));
        assertEquals(asList(false, false, false), asList(at(out, "view.visible.flexpanelap2"), at(out, "view.visible.fplfinishcalcresult"),
            at(out, "view.visible.flexpanelap51")));
        assertEquals("2", text(out, "view.controls.labsuccesscocount.text"));
    }
}
