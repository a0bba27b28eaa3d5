/*
 * Drives the WIP period-end wizard through the "wip-calc-wizard.json" scenario. Opening fills in
 * the org, book, currency and period defaults and the cost-object preview. A check then opens the
 * check task settings page. Starting the calculation writes a task record, a calc report and the
 * user's end condition before opening the progress page. Later tests swap in event lists or data
 * to reach the lock and the refusals that come before any task is written.
 */
package kd.macc.sca.formplugin.calc;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;
import kd.macc.sca.algox.wip.CalcMutexHelper;

/** The WIP period-end wizard: defaults, calc-range preview, check, start of the calculation task. */
public class WipCalWizardsTest {

    /**
     * Replaces the scenario's events before applying the edit, so an edit can still change the new
     * event list.
     */
    private static JSONObject run(String events, java.util.function.Consumer<JSONObject> change) {
        return Scenarios.run("wip-calc-wizard.json", s -> {
            s.put("events", JSON.parseArray(events));
            change.accept(s);
        });
    }

    @Test
    public void defaultsPreviewCheckAndStartCalc() {
        JSONObject out = Scenarios.run("wip-calc-wizard.json");
        assertEquals(100, at(out, "view.model.org"));
        assertEquals(200, at(out, "view.model.costaccount"));
        assertEquals(220, at(out, "view.model.currency"));
        assertEquals(501, at(out, "view.model.period"));
        // 400: planned 100 + 50 up to the period end, completed 20 (Nov) + 60 (Dec); 401: the unaudited plan and
        // output are left out; 402 was completed before the period, 403 is not audited
        JSONArray rows = (JSONArray) at(out, "view.model.entryentity");
        assertEquals(2, rows.size());
        // Each row reads cost object/planned/finished/WIP, and WIP is planned minus finished: 150
        // − 80 = 70 for 400, and 30 − 0 = 30 for 401.
        assertEquals("400/150/80/70", row(rows, 0));
        assertEquals("401/30/0/30", row(rows, 1));

        // The check runs before the calculation: the first form shown is the check task setting
        // page, given the two previewed cost objects and their cost centers.
        assertEquals("cad_checktasksetting", text(out, "view.formsShown.0.formId"));
        JSONObject checkParam = JSON.parseObject(text(out, "view.formsShown.0.customParams.checkParam"));
        assertEquals("1", checkParam.getString("checkway"));
        assertEquals("[400,401]", checkParam.getString("costobjects"));
        assertEquals("[300,301]", checkParam.getString("entrycostcenters"));

        assertEquals("sca_taskrunning", text(out, "view.formsShown.1.formId"));
        JSONObject calcParam = JSON.parseObject(text(out, "view.formsShown.1.customParams.calcParam"));
        assertEquals("[400,401]", calcParam.getString("costObjects"));
        // Each of the two cost centers maps to 1, and the task record id passed to the progress
        // page is the one just inserted.
        assertEquals("{\"300\":1,\"301\":1}", calcParam.getString("ccAndCoInfos"));
        assertEquals(text(out, "changes.sca_taskrecord.inserted.0.id"), text(out, "view.formsShown.1.customParams.taskRecordId"));
        assertEquals("1", text(out, "changes.sca_taskrecord.inserted.0.calctype"));
        assertEquals("sca_calcreport", text(out, "changes.sca_taskrecord.inserted.0.nextpage"));
        assertEquals("1", text(out, "changes.sca_calcreport.inserted.0.reporttype"));
        assertEquals("{\"manuOrgIds\":[],\"orgId\":100,\"costCenterIds\":[]}",
            text(out, "changes.cad_userdatarecord.inserted.0.conditionforend"));
    }

    /**
     * Joins the four row fields with "/" in a fixed order, so one string compares a whole preview
     * row.
     */
    private static String row(JSONArray rows, int i) {
        JSONObject r = rows.getJSONObject(i);
        return r.get("costobject") + "/" + r.get("plannedqty") + "/" + r.get("factnedqty") + "/" + r.get("wipqty");
    }

    @Test
    public void theLockRefusesASecondStartUntilReleased() {
        // Clicking start twice in one run inserts one task record; the second click is refused
        // with a notification naming the org.
        JSONObject out = run("[{\"type\":\"open\"},{\"type\":\"itemClick\",\"key\":\"startcalc\"},{\"type\":\"itemClick\",\"key\":\"startcalc\"}]", s -> { });
        assertEquals(1, ((JSONArray) at(out, "changes.sca_taskrecord.inserted")).size());
        assertEquals("Org A 正在进行成本计算，请稍后再试。", text(out, "view.notifications.0.message"));

        JSONObject held = run("[{\"type\":\"open\"},{\"type\":\"itemClick\",\"key\":\"startcalc\"}]",
            s -> s.put("locks", JSON.parseArray("[\"sca_calc_pdend_200\"]")));
        assertNull(at(held, "changes.sca_taskrecord"));
        assertEquals("error", text(held, "view.notifications.0.type"));
    }

    @Test
    public void aRefusedStartReleasesTheLockAndSavesNoSettings() {
        JSONObject out = run("[{\"type\":\"open\"},{\"type\":\"itemClick\",\"key\":\"startcalc\"}]",
            s -> s.getJSONObject("data").remove("sca_taskconfig"));
        assertTrue(text(out, "error").contains("计算任务配置不存在"));
        assertNull(at(out, "changes.cad_userdatarecord"));
        // Null from checkMutexAndLock shows the lock was free again after the failed start; the
        // release right after keeps this probe from holding it.
        String free = CalcMutexHelper.checkMutexAndLock("pdend", false, 200L, null);
        CalcMutexHelper.releaseMuteFromSet("pdend", false, 200L, null);
        assertNull(free);
    }

    @Test
    public void startIsRefusedBeforeTheLockForClosedPeriodsAndUninitialisedBooks() {
        // Enabling multi-factory, linking factory 110 to org 100, closing 110's leaf account and
        // granting user 7 access to 110 makes 110 the default manufacturing org, and its closed
        // period blocks the start.
        JSONObject closed = run("[{\"type\":\"open\"},{\"type\":\"itemClick\",\"key\":\"startcalc\"}]", s -> {
            JSONObject data = s.getJSONObject("data");
            data.getJSONArray("bos_org").getJSONObject(0).put("enablemulfactory", true);
            data.put("bos_org_biz", JSON.parseArray("[{\"org\":110,\"fromviewtype\":\"10\",\"toorg\":100,\"toviewtype\":\"04\"}]"));
            data.put("cal_closeaccounttable", JSON.parseArray("[{\"owner\":110,\"isleaf\":true,\"closedate\":\"2026-12-31\"}]"));
            data.getJSONArray("perm_user").add(JSON.parseObject("{\"user\":7,\"org\":110}"));
        });
        assertEquals(110, at(closed, "view.model.manuorg.0.fbasedataid"));
        assertEquals("当前期间已关账，不允许进行期末成本计算。", text(closed, "view.notifications.0.message"));
        assertNull(at(closed, "changes.sca_taskrecord"));

        // Marking the book's first start entry as not initialised leaves no default book, so start
        // fails with the empty-book tip.
        JSONObject notInit = run("[{\"type\":\"open\"},{\"type\":\"itemClick\",\"key\":\"startcalc\"}]", s -> s.getJSONObject("data")
            .getJSONArray("sca_startstdcost").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).put("isinit", false));
        assertNull(at(notInit, "view.model.costaccount"));
        assertEquals("计算失败，成本账簿为空。", text(notInit, "view.notifications.0.message"));
    }
}
