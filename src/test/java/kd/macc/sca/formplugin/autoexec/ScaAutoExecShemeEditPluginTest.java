/*
 * Tests the scheme bill's edit plugin through scenario runs whose events, and sometimes data, are
 * replaced per test. The business type combo and the scheduling task definition depend on the app
 * id and on the isRealTime custom param. The F7 checks read the filters that the operation, org
 * and cost account lookups receive, in the order their events fire. The remaining tests cover the
 * finish-calc save check and the schedule plan's life cycle: it is opened with task params, stored
 * on the scheme, handed to the job on save, and removed when an unsaved scheme closes.
 */
package kd.macc.sca.formplugin.autoexec;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The scheme bill: business types per app, operation filled, F7 filters, the finish-calc save check, the schedule plan. */
public class ScaAutoExecShemeEditPluginTest {
    private static final String SCENARIO = "autoexec-scheme-edit.json";

    /**
     * The events are set first and the change runs after, so a change may also edit the events it
     * was given.
     */
    private static JSONObject run(String events, Consumer<JSONObject> change) {
        return Scenarios.run(SCENARIO, s -> {
            s.put("events", JSON.parseArray(events));
            change.accept(s);
        });
    }

    /**
     * Returns the first org row of the form's initial values, for tests that remove a field before
     * the run.
     */
    private static JSONObject orgRow(JSONObject s) {
        return s.getJSONObject("form").getJSONObject("values").getJSONArray("orgentry").getJSONObject(0);
    }

    /**
     * Collects the option values of the businesstype combo, in order, to compare or count them.
     */
    private static List<Object> comboValues(JSONObject out) {
        List<Object> values = new ArrayList<>();
        for (Object item : (JSONArray) at(out, "view.controls.businesstype.comboItems")) {
            values.add(((JSONObject) item).get("value"));
        }
        return values;
    }

    @Test
    public void schedulePlanOpensWithTheTaskParamsIsStoredAndSaveHandsTheExecutorToTheJob() {
        // The default scenario opens the bill, clicks the schedule plan, gets the plan back and
        // saves.
        JSONObject out = Scenarios.run(SCENARIO);
        assertEquals(92, at(out, "view.model.entryentity.0.autoexecoper"));
        JSONObject plan = (JSONObject) at(out, "view.formsShown.0");
        assertEquals(Arrays.asList("sch_schedule", "newshedule", "0X5HC+L4=/63", "kd.macc.sca.business.task.ScaAutoExecSchemeTask", 11),
            Arrays.asList(plan.get("formId"), plan.get("closeCallBack"), at(plan, "customParams.taskdefineid"),
                at(plan, "customParams.taskclassname"), at(plan, "customParams.executor")));
        Object id = at(out, "changes.sca_autoexecsheme.inserted.0.id");
        // paramjsonstr carries the inserted scheme's id, so the scheme is saved before the plan
        // form is opened.
        assertEquals("{\"schemeId\":" + id + ", \"appId\":\"sca\"}", at(plan, "customParams.paramjsonstr"));
        assertEquals(Arrays.asList("71", "Dailyat 02:00"), Arrays.asList(at(out, "view.model.sheduleplanid"), at(out, "view.model.scheduleplan")));
        // Saving sets the job's runbyuser to executor 11 and records an update of job 72.
        assertEquals(Arrays.asList(72, 11), Arrays.asList(at(out, "changes.sch_job.updated.0.id"), at(out, "changes.sch_job.updated.0.runbyuser")));
        assertEquals("72", at(out, "records.scheduleJobs.0.afterUpdateJob"));
        assertEquals(Arrays.asList("save", "refresh"), at(out, "view.operations"));
    }

    @Test
    public void businessTypesAndTaskDefinitionFollowTheAppAndTheRealTimeCase() {
        String events = "[{\"type\": \"open\"}, {\"type\": \"click\", \"key\": \"scheduleplan\"}]";
        // The default app offers 18 business types and aca offers 8; aca with isRealTime "true"
        // offers only the real-time log; eca offers four.
        assertEquals(18, comboValues(run(events, s -> { })).size());
        JSONObject aca = run(events, s -> s.getJSONObject("form").put("appId", "aca"));
        assertEquals(8, comboValues(aca).size());
        assertEquals("14IEF8L39FK=", at(aca, "view.formsShown.0.customParams.taskdefineid"));
        JSONObject realTime = run(events, s -> s.getJSONObject("form").fluentPut("appId", "aca").put("customParams", JSON.parseObject("{\"isRealTime\": \"true\"}")));
        assertEquals(Arrays.asList("aca_realtimecalclog"), comboValues(realTime));
        JSONObject eca = run(events, s -> s.getJSONObject("form").put("appId", "eca"));
        assertEquals(Arrays.asList("cad_costobject", "aca_matalloc", "cad_mfgfeebill", "cad_mfgfeeallocco"), comboValues(eca));
        assertEquals("2MNPRD=O/27R", at(eca, "view.formsShown.0.customParams.taskdefineid"));
    }

    @Test
    public void f7FiltersOfOperationOrgAndCostAccount() {
        // Event order matters: the operation F7 before a business type is set is cancelled;
        // setting the type fills operation 91; the next F7 is limited to SYSIMPORT; the org F7 is
        // limited to 101; the cost account F7 gets an inclusion and an exclusion filter; setting
        // org 102 clears the cost account.
        JSONObject out = run("[{\"type\": \"open\"}, {\"type\": \"f7\", \"key\": \"autoexecoper\", \"row\": 0},"
            + "{\"type\": \"setValue\", \"key\": \"businesstype\", \"value\": \"cad_costobject\", \"row\": 0},"
            + "{\"type\": \"f7\", \"key\": \"autoexecoper\", \"row\": 0}, {\"type\": \"f7\", \"key\": \"org\", \"row\": 0},"
            + "{\"type\": \"f7\", \"key\": \"costaccount\", \"row\": 0}, {\"type\": \"setValue\", \"key\": \"org\", \"value\": 102, \"row\": 0}]", s -> { });
        assertEquals(Boolean.TRUE, at(out, "view.f7.0.cancel"));
        assertEquals("请先选择业务类型。", at(out, "view.notifications.0.message"));
        assertEquals(91, at(out, "view.model.entryentity.0.autoexecoper"));
        assertEquals(Arrays.asList("number in ('SYSIMPORT')"), at(out, "view.f7.1.filters"));
        assertEquals(Arrays.asList("id in (101)"), at(out, "view.f7.2.filters"));
        assertEquals(Arrays.asList("id in (201,202)", "id not in (201)"), at(out, "view.f7.3.filters"));
        assertNull(at(out, "view.model.orgentry.0.costaccount"));

        // Without an executor the org F7 is cancelled with a prompt to choose one.
        JSONObject noExecutor = run("[{\"type\": \"open\"}, {\"type\": \"f7\", \"key\": \"org\", \"row\": 0}]",
            s -> s.getJSONObject("form").getJSONObject("values").remove("executor"));
        assertEquals(Boolean.TRUE, at(noExecutor, "view.f7.0.cancel"));
        assertEquals("请先选择“执行人”", at(noExecutor, "view.notifications.0.message"));
    }

    @Test
    public void theTypeOfTheRowClickedFillsAndLimitsThatRowsOperation() {
        // Row 0 already has the finish-calc type and operation 92, and row 1 has no type; setting
        // row 1's type fills only row 1, and the F7 on row 1 follows row 1's type.
        JSONObject out = run("[{\"type\": \"open\"}, {\"type\": \"setValue\", \"key\": \"businesstype\", \"value\": \"cad_costobject\", \"row\": 1},"
            + "{\"type\": \"f7\", \"key\": \"autoexecoper\", \"row\": 1}]", s -> s.getJSONObject("form").getJSONObject("values").put("entryentity",
                JSON.parseArray("[{\"businesstype\": \"sca_finishcalwizards\", \"autoexecoper\": {\"id\": 92}}, {\"businesstype\": null}]")));
        assertEquals(Arrays.asList(92, 91), Arrays.asList(at(out, "view.model.entryentity.0.autoexecoper"), at(out, "view.model.entryentity.1.autoexecoper")));
        assertEquals(Arrays.asList("number in ('SYSIMPORT')"), at(out, "view.f7.0.filters"));
    }

    @Test
    public void saveIsRefusedWhenAFinishCalcStepLacksAnOrgOrACostAccount() {
        // The finish-calc type goes on row 0, and then save is clicked.
        String events = "[{\"type\": \"open\"}, {\"type\": \"setValue\", \"key\": \"businesstype\", \"value\": \"sca_finishcalwizards\", \"row\": 0},"
            + "{\"type\": \"itemClick\", \"key\": \"bar_save\", \"operationKey\": \"save\"}]";
        // A missing cost account on org row 1 blocks the save, and nothing is written.
        JSONObject noAccount = run(events, s -> orgRow(s).remove("costaccount"));
        assertEquals("执行信息的业务类型包含有“完工产品结算”,第1行适用组织的成本账簿不能为空", text(noAccount, "view.notifications.0.message"));
        assertEquals(new JSONObject(), at(noAccount, "changes"));
        JSONObject noOrg = run(events, s -> orgRow(s).remove("org"));
        assertEquals("执行信息的业务类型包含有“完工产品结算”,第1行适用组织不能为空", text(noOrg, "view.notifications.0.message"));
    }

    @Test
    public void closingASchemeNeverSavedRemovesItsPlanAndItsJob() {
        // The plan dialog returns plan 71, and then the unsaved bill is closed.
        String events = "[{\"type\": \"open\"}, {\"type\": \"closed\", \"actionId\": \"newshedule\", \"returnRecord\": {\"id\": \"71\", \"txtdesc\": \"Daily\"}},"
            + "{\"type\": \"close\"}]";
        JSONObject out = run(events, s -> { });
        assertEquals(Arrays.asList(71), at(out, "changes.sch_schedule.deleted"));
        assertEquals(Arrays.asList(72), at(out, "changes.sch_job.deleted"));
        // Once scheme 61 is stored with plan 71, closing deletes neither the plan nor the job.
        JSONObject saved = run(events, s -> {
            s.getJSONObject("form").getJSONObject("values").put("id", 61);
            s.getJSONObject("data").put("sca_autoexecsheme", JSON.parseArray("[{\"id\": 61, \"sheduleplanid\": \"71\"}]"));
        });
        assertEquals(new JSONObject(), at(saved, "changes"));
    }
}
