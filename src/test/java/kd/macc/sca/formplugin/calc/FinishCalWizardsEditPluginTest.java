/*
 * Runs the finish-settlement wizard scenario. It checks defaults loaded from saved settings, entry
 * rows built from audited output, the check and calc launches, and each refusal. As stored, the
 * run opens the task-setting form for the check and then the task-running form for the calc. The
 * calc inserts a task record and saves the rate range back as "min,max". A refusal shows up as a
 * notice with no inserted task record. The locks list in the scenario marks sca_calc_finish_200 as
 * already held.
 */
package kd.macc.sca.formplugin.calc;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dlock.DLock;
import kd.bos.host.Scenarios;

/** The finish settlement wizard: defaults and saved settings, entry rows, check and calc. */
public class FinishCalWizardsEditPluginTest {

    /**
     * Replaces the events with open then calc, and lets the caller edit the data section before
     * the run.
     */
    private static JSONObject calc(Consumer<JSONObject> data) {
        return Scenarios.run("finish-calc-wizard.json", s -> {
            s.put("events", JSON.parseArray("[{\"type\":\"open\"},{\"type\":\"operation\",\"key\":\"calc\"}]"));
            data.accept(s.getJSONObject("data"));
        });
    }

    /**
     * Overwrites the first saved user record's rate text, which is stored as "min,max".
     */
    private static void savedRate(JSONObject data, String rate) {
        data.getJSONArray("cad_userdatarecord").getJSONObject(0).put("finishcalwizardsrate", rate);
    }

    @Test
    public void savedSettingsEntryRowsCheckAndCalc() {
        JSONObject out = Scenarios.run("finish-calc-wizard.json");
        assertEquals(501, at(out, "view.model.period"));
        // The bounds come from the saved text split at the comma: -5 and 10.
        assertEquals("-5", text(out, "view.model.minrate"));
        assertEquals("10", text(out, "view.model.maxrate"));
        assertEquals(300, at(out, "view.model.costcenter.0.fbasedataid"));
        // only 400 has audited completed output in the period; 401's output bill is not audited
        JSONArray rows = (JSONArray) at(out, "view.model.entryentity");
        assertEquals(1, rows.size());
        assertEquals(400, at(rows, "0.costobject"));
        assertEquals(150, at(rows, "0.planyqyt"));
        assertEquals(80, at(rows, "0.factnedqty"));

        assertEquals("cad_checktasksetting", text(out, "view.formsShown.0.formId"));
        // The check form gets check type 2 and checkway 1; the calc below runs with checkway 2 and
        // check config 9202.
        assertEquals(2, at(out, "view.formsShown.0.customParams.checktype"));
        assertEquals("1", JSON.parseObject(text(out, "view.formsShown.0.customParams.calcParam")).getString("checkway"));

        assertEquals("sca_taskrunning", text(out, "view.formsShown.1.formId"));
        // Task config 9102 and the single cost object 400 are passed to the running task.
        assertEquals("9102", text(out, "view.formsShown.1.customParams.taskConfigId"));
        JSONObject calcParam = JSON.parseObject(text(out, "view.formsShown.1.customParams.calcParam"));
        assertEquals("2", calcParam.getString("checkway"));
        assertEquals(9202, calcParam.getIntValue("checkConfigId"));
        assertEquals("[400]", calcParam.getString("costobjects"));
        // The inserted task record carries calc type 2 and next page sca_finishcalend, and the
        // rates are written back as "-5,10".
        assertEquals("2", text(out, "changes.sca_taskrecord.inserted.0.calctype"));
        assertEquals("sca_finishcalend", text(out, "changes.sca_taskrecord.inserted.0.nextpage"));
        assertEquals("-5,10", text(out, "changes.cad_userdatarecord.updated.0.finishcalwizardsrate"));
    }

    @Test
    public void calcRefusesWrongRatesAHeldLockAndOpensTheTaskListForTheSpecialRate() {
        // A minimum of 20 above the maximum of 10 is refused before any task record is written.
        JSONObject wrongRates = calc(d -> savedRate(d, "20,10"));
        assertEquals("计算失败，“差异率范围”设置不正确。", text(wrongRates, "view.notifications.0.message"));
        assertNull(at(wrongRates, "changes.sca_taskrecord"));

        JSONObject locked = Scenarios.run("finish-calc-wizard.json", s -> {
            s.put("events", JSON.parseArray("[{\"type\":\"open\"},{\"type\":\"operation\",\"key\":\"calc\"}]"));
            // With sca_calc_finish_200 already held, the calc is refused with a notice naming Org
            // A.
            s.put("locks", JSON.parseArray("[\"sca_calc_finish_200\"]"));
        });
        assertEquals("Org A 正在进行成本计算，请稍后再试。", text(locked, "view.notifications.0.message"));
        assertNull(at(locked, "changes.sca_taskrecord"));

        // a second calc that fails before its lock attempt leaves the running calc's lock held
        JSONObject failed = Scenarios.run("finish-calc-wizard.json", s -> s.put("events", JSON.parseArray("[{\"type\":\"open\"},"
            + "{\"type\":\"operation\",\"key\":\"calc\"},{\"type\":\"setValue\",\"key\":\"currency\",\"value\":null},{\"type\":\"operation\",\"key\":\"calc\"}]")));
        // The error comes from the second calc, run after currency was set to null.
        assertNotNull(at(failed, "error"));
        assertFalse(DLock.create("sca_calc_finish_200").tryLock());

        // A minimum of 9999999999.0000 is handled apart: the task-record list opens and nothing is
        // written.
        JSONObject special = calc(d -> savedRate(d, "9999999999.0000,10"));
        assertEquals("sca_taskrecord", text(special, "view.formsShown.0.billFormId"));
        assertNull(at(special, "changes.sca_taskrecord"));
    }

    @Test
    public void aPeriodThatIsNotCurrentIsSwitchedAndRefused() {
        // Choosing period 500 switches the model back to 501 and refuses the calc with a tip
        // notice.
        JSONObject out = Scenarios.run("finish-calc-wizard.json", s -> s.put("events", JSON.parseArray(
            "[{\"type\":\"open\"},{\"type\":\"setValue\",\"key\":\"period\",\"value\":500},{\"type\":\"operation\",\"key\":\"calc\"}]")));
        assertEquals(501, at(out, "view.model.period"));
        assertEquals("tip", text(out, "view.notifications.0.type"));
        assertNull(at(out, "changes.sca_taskrecord"));
    }
}
