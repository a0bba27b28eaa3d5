/*
 * Drives the progress page through the "task-running.json" scenario with Scenarios.run, which
 * returns one JSON result. Records the run inserted or updated sit under "changes" and the page's
 * final state under "view", and the tests read both by dotted path through text and at. Each test
 * edits a copy of the same scenario in a lambda before the run, so the first test's expectations
 * are the baseline that each later edit changes.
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

/** The progress page runs the configured task on the pool, shows its steps and opens the next page. */
public class TaskRunningEditPluginTest {

    @Test
    public void runsTheCheckTaskShowsItsStepsAndOpensTheReport() {
        // In the unedited scenario a planned output bill fails the check, so the task ends in
        // status 3 and the next page is told the calculation had an error.
        JSONObject out = Scenarios.run("task-running.json");
        // the task: a step per enabled check item, the final status and progress
        assertEquals("3", text(out, "changes.sca_taskrecord.updated.0.status"));
        assertEquals(100, at(out, "changes.sca_taskrecord.updated.0.progress"));
        assertEquals("计划产量单审核检查", text(out, "changes.sca_taskrecord.updated.0.entryentity.0.subname"));
        assertEquals("3", text(out, "changes.sca_taskrecord.updated.0.entryentity.0.substatus"));
        assertEquals("7", text(out, "changes.sca_taskrecord.updated.0.entryentity.1.substatus"));
        assertEquals(2, ((java.util.List<?>) at(out, "changes.sca_taskrecord.updated.0.entryentity")).size());
        // the report it wrote: the check row of the calc report, the check report and its details
        assertEquals("3", text(out, "changes.sca_calcreport.updated.0.entryentity.0.dtstatus"));
        // The inserted calc report is the check report. The detail record points back to it by id,
        // and the detail's own id equals the report's first entry id, which ties the listed bills
        // to that check row.
        String checkReportId = text(out, "changes.sca_calcreport.inserted.0.id");
        assertEquals(checkReportId, text(out, "changes.sca_checkdetail.inserted.0.checkreport"));
        assertEquals(text(out, "changes.sca_calcreport.inserted.0.entryentity.0.id"), text(out, "changes.sca_checkdetail.inserted.0.id"));
        // In the second test, giving the fifth planned output bill status C brings the no-pass
        // count to 0, so this row comes from that bill.
        assertEquals("PO-5", text(out, "changes.sca_checkdetail.inserted.0.entryentity.0.billno"));
        // the tick: steps control, label, and the next page with its params
        JSONObject steps = JSON.parseObject(text(out, "view.controls.tasksteps.data"));
        // One of the two steps counts as done, and the label puts those counts as "1/2" in front
        // of its text.
        assertEquals(1, steps.getIntValue("doneStep"));
        assertEquals(2, steps.getIntValue("totalStep"));
        assertEquals("1/2执行中", text(out, "view.controls.currsteplab.text"));
        assertEquals(Boolean.TRUE, at(out, "view.closed"));
        assertEquals("sca_calcreport", text(out, "view.formsShown.0.formId"));
        assertEquals("期末成本计算报告", text(out, "view.formsShown.0.caption"));
        assertEquals("960", text(out, "view.formsShown.0.customParams.calcrecordid"));
        JSONObject next = JSON.parseObject(text(out, "view.formsShown.0.customParams.custparam"));
        // custparam carries the new check report id and this run's counts; with the check failing,
        // calcError is true and no cost center succeeded.
        assertEquals(checkReportId, next.getString("checkResultId"));
        assertEquals(1, next.getIntValue("checkNoPassCount"));
        assertEquals(1, next.getIntValue("checkRemaindCount"));
        assertEquals(1, next.getIntValue("failCcCount"));
        assertEquals(Boolean.TRUE, next.getBoolean("calcError"));
        assertEquals(0, next.getIntValue("successCcCount"));
    }

    @Test
    public void passingChecksEndTheTaskWithTheCheckedScopeAndCheckTaskIsTheDefault() {
        // Removing sca_taskconfig shows the check task still runs without a configuration, and
        // marking the fifth planned output bill with status C lets it pass.
        JSONObject out = Scenarios.run("task-running.json", s -> {
            JSONObject data = s.getJSONObject("data");
            data.remove("sca_taskconfig");
            data.getJSONArray("cad_plannedoutputbill").getJSONObject(4).put("billstatus", "C");
        });
        // Passing sets the task status to 4 and the check row's dtstatus to 7, against 3 and 3 in
        // the failing run. Both cost centers and both cost objects then count as successful.
        assertEquals("4", text(out, "changes.sca_taskrecord.updated.0.status"));
        assertEquals("7", text(out, "changes.sca_calcreport.updated.0.entryentity.0.dtstatus"));
        assertEquals("4", text(out, "changes.sca_calcreport.updated.0.type"));
        JSONObject next = JSON.parseObject(text(out, "view.formsShown.0.customParams.custparam"));
        assertEquals(0, next.getIntValue("checkNoPassCount"));
        assertEquals(2, next.getIntValue("successCcCount"));
        assertEquals(2, next.getIntValue("successCoCount"));
        assertEquals(1, next.getIntValue("calcType"));
    }

    @Test
    public void aTickWhileTheTaskRunsShowsTheRunningStepAndKeepsThePage() {
        JSONObject out = Scenarios.run("task-running.json", s -> {
            JSONObject data = s.getJSONObject("data");
            // The cached taskRecordId points the page at record 950, and the events shrink to one
            // progress tick, so the page reads an existing record rather than starting a task.
            s.getJSONObject("form").put("cache", JSON.parseObject("{\"taskRecordId\":\"950\"}"));
            s.put("events", JSON.parseArray("[{\"type\":\"progress\",\"key\":\"progressbarap\"}]"));
            data.getJSONArray("sca_taskrecord").set(0, JSON.parseObject("{\"id\":950,\"taskname\":\"期末成本计算\",\"status\":\"2\","
                + "\"progress\":40,\"nextpage\":\"sca_calcreport\",\"entryentity\":[{\"subname\":\"A\",\"substatus\":\"4\"},"
                + "{\"subname\":\"B\",\"substatus\":\"2\"},{\"subname\":\"C\",\"substatus\":\"1\"}]}"));
        });
        // Record 950 has step A in status 4, B in 2 and C in 1. The label shows one of three steps
        // done followed by B, the step in status 2, and the bar takes the record's 40.
        assertEquals("1/3B", text(out, "view.controls.currsteplab.text"));
        assertEquals(40, at(out, "view.progress.0"));
        assertNull(at(out, "view.closed"));
        assertNull(at(out, "view.formsShown"));
        assertNull(at(out, "changes.sca_taskrecord"));
    }

    @Test
    public void aCheckOnlyTaskOpensItsCheckReportByKey() {
        JSONObject out = Scenarios.run("task-running.json", s -> {
            JSONObject params = s.getJSONObject("form").getJSONObject("customParams");
            params.remove("calcReportId");
            params.put("checkReportId", "990");
            s.getJSONObject("data").getJSONArray("sca_taskrecord").getJSONObject(0).remove("calctype");
        });
        // The check report is inserted under the given key 990 with the check task's name. It is
        // opened by that key as pkId, with no calcrecordid parameter.
        assertEquals("990", text(out, "changes.sca_calcreport.inserted.0.id"));
        assertEquals("期末成本计算合法性检查", text(out, "changes.sca_calcreport.inserted.0.taskname"));
        assertEquals("990", text(out, "view.formsShown.0.pkId"));
        assertNull(at(out, "view.formsShown.0.customParams.calcrecordid"));
    }
}
