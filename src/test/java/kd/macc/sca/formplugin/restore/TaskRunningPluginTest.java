/*
 * Runs the difference allocation progress scenario and checks the task steps, progress, report
 * opening and the check task's written results. It also checks the stop and close confirmations.
 * Variants edit the task record's status, the purchase price difference bill's status or the event
 * list before the run. One test drops the form and calls RestoreCheckTask.run directly, so the
 * check can be seen apart from the page. The exit helper fixes the cached task record id and the
 * task status, so one Yes answer shows how stopping depends on that status.
 */
package kd.macc.sca.formplugin.restore;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** D6: the difference allocation progress page runs its check task, shows the steps and opens the report; stop and close ask first. */
public class TaskRunningPluginTest {

    @Test
    public void progressShowsTheTaskStepsAndOpensTheReportWhenDoneWithTheCountsTheTaskWrote() {
        // The scenario is loaded first and kept, because openShown needs it to open the report the
        // run showed.
        JSONObject scenario = Scenarios.load("restore-task-running.json");
        JSONObject out = Scenarios.run(scenario);
        // The step data is a JSON string that holds its own JSON array of step details.
        JSONObject steps = JSONObject.parseObject(text(out, "view.controls.tasksteps.data"));
        assertEquals(asList(2, 2), asList(steps.get("doneStep"), steps.get("totalStep")));
        assertEquals("采购价差归集单已审核", JSONArray.parseArray(steps.getString("taskDetailInfos")).getJSONObject(0).get("name"));
        assertEquals(asList(100), at(out, "view.progress"));
        assertEquals(true, at(out, "view.closed"));
        assertEquals("sca_restore_calcreport", text(out, "view.formsShown.0.formId"));
        assertEquals("960", text(out, "view.formsShown.0.customParams.calcrecordid"));
        // openShown runs the report plugin on the shown form. The labels then show "1" failed
        // check and "0" remaining.
        JSONObject report = Scenarios.openShown(scenario, out, "kd.macc.sca.formplugin.calc.RestoreCalcreportEditPlugin");
        assertNull(at(report, "error"));
        assertEquals(asList(960, "1", "0"), asList(at(report, "view.model.id"), text(report, "view.controls.labcheckfail.text"),
            text(report, "view.controls.labcheckremaind.text")));
    }

    @Test
    public void checkTaskFailsTheRunOnUnauditedDifferenceBillsOfThePeriodAndListsThem() {
        JSONObject out = Scenarios.run("restore-task-running.json");
        // A failed check sets the task record to status "3".
        assertEquals("3", text(out, "changes.sca_taskrecord.updated.0.status"));
        JSONObject check = (JSONObject) at(out, "changes.sca_restore_calcreport.inserted.0");
        assertEquals(asList("3", "4"), asList(text(check, "entryentity.0.result"), text(check, "entryentity.1.result")));
        // The detail record shares its id with the check report's first entry, which links the
        // listed bills to that entry.
        assertEquals(at(check, "entryentity.0.id"), at(out, "changes.sca_checkreportdetail.inserted.0.id"));
        // PPD-1 is listed as the unaudited difference bill of the period.
        assertEquals("PPD-1", text(out, "changes.sca_checkreportdetail.inserted.0.entryentity.0.billno"));
        JSONObject calc = (JSONObject) at(out, "changes.sca_restore_calcreport.updated.0");
        assertEquals(asList("合法性检查", "3", "3"), asList(text(calc, "entryentity.0.item"), text(calc, "entryentity.0.result"), text(calc, "type")));
        JSONObject next = JSONObject.parseObject(text(calc, "nextpagepara"));
        // The next-page parameter carries one failed item and the check report's id.
        assertEquals(asList(1, at(check, "id")), asList(next.get("checkNoPassCount"), next.get("checkResultId")));
    }

    @Test
    public void checkTaskPassesWithTheScopesCostCentersAndObjectsWhenAllBillsAreAudited() {
        JSONObject out = Scenarios.run("restore-task-running.json",
            s -> s.getJSONObject("data").getJSONArray("sca_purchpricediff").getJSONObject(0).put("billstatus", "C"));
        assertEquals("4", text(out, "changes.sca_taskrecord.updated.0.status"));
        JSONObject next = JSONObject.parseObject(text(out, "changes.sca_restore_calcreport.updated.0.nextpagepara"));
        assertEquals(asList(0, 1, 2), asList(next.get("checkNoPassCount"), next.get("successCcCount"), next.get("successCoCount")));
        assertNull(at(out, "changes.sca_checkreportdetail"));
    }

    @Test
    public void aTaskStoppedBeforeItStartedRunsNoCheckItemAndStaysStopped() {
        JSONObject out = Scenarios.run("restore-task-running.json", s -> {
            // Status "6" marks the task as stopped before the check starts. The form is removed so
            // only the direct call to run happens.
            s.getJSONObject("data").getJSONArray("sca_taskrecord").getJSONObject(0).put("status", "6");
            s.remove("form");
            s.put("call", JSONObject.parseObject("{'class': 'kd.macc.sca.formplugin.restore.RestoreCheckTask', 'method': 'run',"
                + "'new': ['{\\'org\\':101,\\'costaccount\\':201,\\'period\\':501,\\'taskRecordId\\':950,\\'calcReportId\\':960}']}"));
        });
        assertNull(at(out, "error"));
        // An empty changes object means the call wrote nothing.
        assertEquals(new JSONObject(), at(out, "changes"));
    }

    private static JSONObject exit(String status) {
        return Scenarios.run("restore-task-running.json", s -> {
            // The task record id is cached as the string "950", and the events click exitcalc and
            // answer Yes.
            s.getJSONObject("form").put("cache", JSONObject.parseObject("{'taskRecordId':'950'}"));
            s.getJSONObject("data").getJSONArray("sca_taskrecord").getJSONObject(0).put("status", status);
            s.put("events", JSONArray.parseArray("[{'type':'click','key':'exitcalc'},"
                + "{'type':'confirm','callBackId':'sca_restoretaskrunning-exitcalc','result':'Yes'}]"));
        });
    }

    @Test
    public void exitCalcAsksThenMarksARunningTaskStopped() {
        // A running task with status "2" gets the confirmation, then is set to "6".
        JSONObject out = exit("2");
        assertEquals("发起停止计算后，会在当前子项任务执行完成后，停止后续运行，是否继续？", text(out, "view.confirms.0.message"));
        assertEquals("6", text(out, "changes.sca_taskrecord.updated.0.status"));
        // A task with status "4" only gets a tip, and no task record change is written.
        out = exit("4");
        assertEquals("任务不在执行中状态，请稍后再试！", text(out, "view.notifications.0.message"));
        assertNull(at(out, "changes.sca_taskrecord"));
    }

    @Test
    public void closingAsksFirst() {
        // Replacing the third event with a close shows the confirmation but does not close the
        // page.
        JSONObject out = Scenarios.run("restore-task-running.json", s -> s.getJSONArray("events").set(2, JSONObject.parseObject("{'type':'close'}")));
        assertEquals("sca_restoretaskrunning-close", text(out, "view.confirms.0.callBackId"));
        assertNull(at(out, "view.closed"));
        out = Scenarios.run("restore-task-running.json", s -> {
            s.getJSONArray("events").set(2, JSONObject.parseObject("{'type':'close'}"));
            // Only the appended Yes answer closes the page.
            s.getJSONArray("events").add(JSONObject.parseObject("{'type':'confirm','callBackId':'sca_restoretaskrunning-close','result':'Yes'}"));
        });
        assertEquals(true, at(out, "view.closed"));
    }
}
