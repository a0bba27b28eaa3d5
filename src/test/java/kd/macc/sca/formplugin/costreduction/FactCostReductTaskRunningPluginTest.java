/*
 * Runs the cost reduction progress page over "cost-reduct-task-running.json". It reads the task
 * record, the check report and details the run inserts, and the calc report it updates. The
 * unedited data holds a cost confirm bill that is not confirmed, so the check fails unless a test
 * sets that bill's bizstatus to B.
 */
package kd.macc.sca.formplugin.costreduction;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** D9: the cost reduction progress page runs the default reduction check task and opens its report; "cancel" asks, then closes. */
public class FactCostReductTaskRunningPluginTest {

    @Test
    public void theDefaultCheckTaskRunsItsStepsAndTheReportOpensWhenDoneWithTheCountTheTaskWrote() {
        JSONObject scenario = Scenarios.load("cost-reduct-task-running.json");
        // With the second cost confirm set to B, both steps finish, the page closes and the
        // reduction report opens.
        scenario.getJSONObject("data").getJSONArray("sca_costconfirm").getJSONObject(1).put("bizstatus", "B");
        JSONObject out = Scenarios.run(scenario);
        JSONObject steps = JSONObject.parseObject(text(out, "view.controls.tasksteps.data"));
        assertEquals(asList(2, 2), asList(steps.get("doneStep"), steps.get("totalStep")));
        assertEquals(true, at(out, "view.closed"));
        assertEquals("sca_reductreport", text(out, "view.formsShown.0.formId"));
        assertEquals("960", text(out, "view.formsShown.0.customParams.calcrecordid"));
        // openShown opens that form with the report plugin, which shows the passed record 960 and
        // the product count of 2 the task wrote.
        JSONObject report = Scenarios.openShown(scenario, out, "kd.macc.sca.formplugin.costreduction.ReductReportEditPlugin");
        assertNull(at(report, "error"));
        assertEquals(asList(960, "2"), asList(at(report, "view.model.id"), text(report, "view.controls.labsuccesscocount.text")));
    }

    @Test
    public void checkTaskFailsOnUnconfirmedCostConfirmsAndListsThem() {
        JSONObject out = Scenarios.run("cost-reduct-task-running.json");
        assertEquals("3", text(out, "changes.sca_taskrecord.updated.0.status"));
        JSONObject check = (JSONObject) at(out, "changes.sca_reductreport.inserted.0");
        // The first check row passes with result 4 and the second fails with 3. Only the failing
        // row gets a detail record, listing bill CC-2.
        assertEquals(asList("4", "3"), asList(text(check, "entryentity.0.result"), text(check, "entryentity.1.result")));
        assertEquals(at(check, "entryentity.1.id"), at(out, "changes.sca_reductcheckdetail.inserted.0.id"));
        assertEquals("CC-2", text(out, "changes.sca_reductcheckdetail.inserted.0.entryentity.0.billno"));
        JSONObject calc = (JSONObject) at(out, "changes.sca_reductreport.updated.0");
        // The calc report's first entry points at the check report through checkResultId in
        // subparam, and nextpagepara records 0 successful products.
        assertEquals(at(check, "id"), JSONObject.parseObject(text(calc, "entryentity.0.subparam")).get("checkResultId"));
        assertEquals("{\"sucPrdCnt\":0}", text(calc, "nextpagepara"));
    }

    @Test
    public void checkTaskCountsTheConfirmedProductsAndNeedsTheRestoreDimension() {
        JSONObject out = Scenarios.run("cost-reduct-task-running.json",
            s -> s.getJSONObject("data").getJSONArray("sca_costconfirm").getJSONObject(1).put("bizstatus", "B"));
        assertEquals("4", text(out, "changes.sca_taskrecord.updated.0.status"));
        assertEquals("{\"sucPrdCnt\":2}", text(out, "changes.sca_reductreport.updated.0.nextpagepara"));
        out = Scenarios.run("cost-reduct-task-running.json", s -> {
            // Without cad_sysparam the first check row fails with result 3, and no detail record
            // is written.
            s.getJSONObject("data").remove("cad_sysparam");
            s.getJSONObject("data").getJSONArray("sca_costconfirm").getJSONObject(1).put("bizstatus", "B");
        });
        assertEquals("3", text(out, "changes.sca_reductreport.inserted.0.entryentity.0.result"));
        assertNull(at(out, "changes.sca_reductcheckdetail"));
    }

    @Test
    public void cancelAsksThenClosesThePage() {
        // Clicks cancel and then answers its question with Yes under the page's close callback id.
        JSONObject out = Scenarios.run("cost-reduct-task-running.json", s -> s.put("events", JSONArray.parseArray(
            "[{'type':'open'},{'type':'click','key':'cancel'},{'type':'confirm','callBackId':'sca_costredtaskrunning-close','result':'Yes'}]")));
        assertEquals("转后台计算后需要在成本还原计算报告中查询计算结果，是否继续？", text(out, "view.confirms.0.message"));
        // On Yes the page closes without opening the report.
        assertEquals(true, at(out, "view.closed"));
        assertNull(at(out, "view.formsShown"));
    }
}
