/*
 * Drives the calc-report scenario through three report kinds and checks the plugin's panels,
 * labels, cell colours and opened forms. As stored, the scenario is a WIP report. Its nextpagepara
 * gives the counts shown, and its links open the calc report, a cost-object reconciliation and a
 * quantity-variance report, in that order. The second test adds a calcrecordid so the form acts as
 * a check report. The third turns the record into a finish report with zero check counts. Both
 * replace the event list with an open followed by a click on the first entry row.
 */
package kd.macc.sca.formplugin.calc;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The calc report: panels by report type, counts from nextpagepara, status colours and links. */
public class CalcReportEditPluginTest {

    @Test
    public void wipReportShowsCountsColoursAndLinksToTheCheckReportAndReconciliations() {
        JSONObject out = Scenarios.run("calc-report.json");
        // A WIP report hides the finish-calc panel and the detail entry but shows the
        // manufacturing org.
        assertEquals(Boolean.FALSE, at(out, "view.visible.fplfinishcalcresult"));
        assertEquals(Boolean.FALSE, at(out, "view.visible.dtentryentity"));
        assertEquals(Boolean.TRUE, at(out, "view.visible.manuorg"));
        // These four labels take their counts from the report's nextpagepara: failures 1,
        // remaining 2, successes 3 and cost objects 7.
        assertEquals("1", text(out, "view.controls.labcheckfail.text"));
        assertEquals("2", text(out, "view.controls.labcheckremaind.text"));
        assertEquals("3", text(out, "view.controls.labsuccesscount.text"));
        assertEquals("7", text(out, "view.controls.labsuccesscocount.text"));
        // Elapsed time is written with minute and second units, here 2 and 5.
        assertEquals("2分5秒", text(out, "view.controls.labusetime.text"));
        // Each entry row's status picks a foreground colour: row 1 red, row 2 orange, row 3 green.
        assertEquals("#FB2323", text(out, "view.controls.entryentity.cellStyles.1.foreColor"));
        assertEquals("#FF991C", text(out, "view.controls.entryentity.cellStyles.2.foreColor"));
        assertEquals("#1BA854", text(out, "view.controls.entryentity.cellStyles.3.foreColor"));

        // formsShown is in the order the forms were opened: the calc report with pk 970 first,
        // then the two reconciliations.
        assertEquals("sca_calcreport", text(out, "view.formsShown.0.formId"));
        assertEquals(970, at(out, "view.formsShown.0.pkId"));
        assertEquals("cad_costobjectlogarithm", text(out, "view.formsShown.1.formId"));
        // The reconciliation receives the org as JSON array text and a start date whose time part
        // is 00:00:00.
        assertEquals("[110]", text(out, "view.formsShown.1.customParams.mulbizorg"));
        assertEquals("2026-12-01 00:00:00", text(out, "view.formsShown.1.customParams.startdate"));
        assertEquals("cad_collectquantityvarrpt", text(out, "view.formsShown.2.formId"));
        assertEquals("E", text(out, "view.formsShown.2.customParams.multargetbill"));
    }

    @Test
    public void checkReportHidesTheSummaryAndOpensTheCheckDetailInViewMode() {
        JSONObject out = Scenarios.run("calc-report.json", s -> {
            // Setting calcrecordid to 970 puts this run in the check-report case.
            s.getJSONObject("form").getJSONObject("customParams").put("calcrecordid", "970");
            s.put("events", JSON.parseArray("[{\"type\":\"open\"},{\"type\":\"hyperLinkClick\",\"key\":\"entryentity\",\"row\":0}]"));
        });
        assertEquals(Boolean.FALSE, at(out, "view.visible.flexpanelap3"));
        // A null control means the plugin never wrote the usage-time label in this mode.
        assertNull(at(out, "view.controls.labusetime"));
        assertEquals("sca_checkdetail", text(out, "view.formsShown.0.formId"));
        // The check detail is opened by entry id 971, not by primary key, and with a fixed
        // caption.
        assertEquals(971, at(out, "view.formsShown.0.customParams.entryId"));
        assertEquals("期末成本计算合法性检查结果明细", text(out, "view.formsShown.0.caption"));
    }

    @Test
    public void finishReportHidesTheWipPanelAndRefusesTheCheckLinkWhileRunning() {
        JSONObject out = Scenarios.run("calc-report.json", s -> {
            JSONObject report = s.getJSONObject("data").getJSONArray("sca_calcreport").getJSONObject(0);
            // reporttype and type 2 make this a finish report, and the zeroed check counts in
            // nextpagepara leave nothing failed or pending.
            report.put("reporttype", "2");
            report.put("type", "2");
            report.put("nextpagepara", "{\"checkNoPassCount\":0,\"checkRemaindCount\":0}");
            s.put("events", JSON.parseArray("[{\"type\":\"open\"},{\"type\":\"hyperLinkClick\",\"key\":\"entryentity\",\"row\":0}]"));
        });
        assertEquals(Boolean.FALSE, at(out, "view.visible.fplwipresult"));
        assertNull(at(out, "view.visible.fplfinishcalcresult"));
        assertEquals(Boolean.FALSE, at(out, "view.visible.flexpanelap2"));
        // Clicking the link while the report counts as running gives a notice instead of a form,
        // so formsShown stays null.
        assertEquals("状态为执行中，请在执行完成后重试。", text(out, "view.notifications.0.message"));
        assertNull(at(out, "view.formsShown"));
    }
}
