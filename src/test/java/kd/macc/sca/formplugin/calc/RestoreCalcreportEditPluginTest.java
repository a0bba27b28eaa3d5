/*
 * Runs the restore-calc-report scenario and checks the difference allocation report's counts, cell
 * colours, panel visibility and linked forms. As stored, the run opens four forms: the report
 * itself, the check report, the data-check result and an allocation-in report. The open helper
 * edits the first report record and removes the events at indexes 4 down to 1, so what remains
 * starts with the open. aCheckItemLinksToItsDetail points the form at report 961 and keeps the
 * first two events, so its one link opens the check item's detail.
 */
package kd.macc.sca.formplugin.calc;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** D7: the difference allocation report shows panels by report type, colours results and links to the check report and reconciliations. */
public class RestoreCalcreportEditPluginTest {

    /**
     * Removing from index 4 down to 1 keeps each remaining index valid; removing upward would
     * shift later events into the slots already removed.
     */
    private static JSONObject open(Consumer<JSONObject> report) {
        return Scenarios.run("restore-calc-report.json", s -> {
            report.accept(s.getJSONObject("data").getJSONArray("sca_restore_calcreport").getJSONObject(0));
            s.getJSONArray("events").fluentRemove(4).fluentRemove(3).fluentRemove(2).fluentRemove(1);
        });
    }

    @Test
    public void calcReportShowsTheCheckCountsTheTimeUsedAndResultColours() {
        JSONObject out = Scenarios.run("restore-calc-report.json");
        // Counts come from nextpagepara, and elapsed time includes hours: 1 hour 2 minutes 5
        // seconds.
        assertEquals(asList("1", "0", "0", "0", "1小时2分5秒"), asList(text(out, "view.controls.labcheckfail.text"),
            text(out, "view.controls.labcheckremaind.text"), text(out, "view.controls.labsuccesscount.text"),
            text(out, "view.controls.labsuccesscocount.text"), text(out, "view.controls.labusetime.text")));
        List<Object> colours = new ArrayList<>();
        ((JSONArray) at(out, "view.controls.entryentity.cellStyles")).forEach(c -> colours.add(((JSONObject) c).get("foreColor")));
        assertEquals(asList("#FB2323", "#1BA854", "#FF991C", "#1BA854"), colours);
        // The stored calc report sets no visibility at all.
        assertNull(at(out, "view.visible"));
    }

    @Test
    public void panelsFollowTheReportType() {
        // billtype 1 hides panel 2, the finish panel and panel 51.
        JSONObject out = open(r -> r.put("billtype", "1"));
        assertEquals(asList(false, false, false), asList(at(out, "view.visible.flexpanelap2"), at(out, "view.visible.fplfinishcalcresult"),
            at(out, "view.visible.flexpanelap51")));
        // Zero failures, zero remaining and zero failed centres hide panel 2.
        out = open(r -> r.put("nextpagepara", "{\"checkNoPassCount\":0,\"checkRemaindCount\":0,\"failCcCount\":0}"));
        assertEquals(false, at(out, "view.visible.flexpanelap2"));
        // This task name puts the report in the check case: the summary panel and entry grid hide,
        // and the time label is never set.
        out = open(r -> r.put("taskname", "差异分摊合法性检查"));
        assertEquals(asList(false, false), asList(at(out, "view.visible.flexpanelap3"), at(out, "view.visible.dtentryentity")));
        assertNull(at(out, "view.controls.labusetime"));
    }

    @Test
    public void linksOpenTheCheckReportTheReconciliationReportsAndTheDataCheckResult() {
        JSONObject out = Scenarios.run("restore-calc-report.json");
        List<Object> shown = new ArrayList<>();
        ((JSONArray) at(out, "view.formsShown")).forEach(f -> shown.add(((JSONObject) f).get("formId") + "#" + ((JSONObject) f).get("pkId")));
        // A null pkId means the form was opened without a primary key.
        assertEquals(asList("sca_restore_calcreport#961", "sca_diffalloccheckrpt#null", "cal_datacheck_result#970", "sca_diffallocinrpt#null"), shown);
        // The check report's first four filters carry 101, 201, 301 and 501, in that order.
        assertEquals(asList(101, 201, 301, 501), asList(at(out, "view.formsShown.1.queryFilter.0.value"), at(out, "view.formsShown.1.queryFilter.1.value"),
            at(out, "view.formsShown.1.queryFilter.2.value"), at(out, "view.formsShown.1.queryFilter.3.value")));
    }

    @Test
    public void aCheckItemLinksToItsDetail() {
        JSONObject out = Scenarios.run("restore-calc-report.json", s -> {
            // Report 961 with only the first two events left opens the detail of check item 9611.
            s.getJSONObject("form").put("pk", 961);
            s.getJSONArray("events").fluentRemove(4).fluentRemove(3).fluentRemove(2);
        });
        assertEquals("sca_checkreportdetail", text(out, "view.formsShown.0.formId"));
        assertEquals(9611, at(out, "view.formsShown.0.customParams.entryId"));
    }
}
