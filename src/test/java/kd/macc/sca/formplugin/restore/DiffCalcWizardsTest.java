/*
 * Drives the difference allocation wizard scenario and checks, from the returned view, changes,
 * records and error text, five areas. These are the default values, the diffcalc run, its
 * refusals, the specify-material rows and the F7 filters. The SPECIFY event prefix is deliberately
 * left without a closing bracket, so tests append more events and close the array. The run helper
 * then installs that array in place of the fixture's events. The calc parameter reaches the
 * progress or check form as a JSON string in customParams, and the tests parse it to compare the
 * ids.
 */
package kd.macc.sca.formplugin.restore;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** D5: the difference allocation wizard fills its defaults, limits its F7s and starts the run under a lock and a mutex. */
public class DiffCalcWizardsTest {

    /**
     * The sequence opens the wizard and ticks isspecifymaterial. It then sets material 950 with
     * lot L1 on row 0 and material group 810 on row 1.
     */
    private static final String SPECIFY = "[{'type':'open'},{'type':'setValue','key':'isspecifymaterial','value':true},"
        + "{'type':'setValue','key':'material','value':950,'row':0},{'type':'setValue','key':'lot','value':'L1','row':0},"
        + "{'type':'setValue','key':'materialgroup','value':810,'row':1}";

    /**
     * The events replace the fixture's list before the change runs.
     */
    private static JSONObject run(String events, Consumer<JSONObject> change) {
        return Scenarios.run("diff-calc-wizard.json", s -> {
            s.put("events", JSONArray.parseArray(events));
            change.accept(s);
        });
    }

    @Test
    public void defaultsAreTheLoginOrgItsMainBookCurrentPeriodCurrencyAndClosedStatus() {
        JSONObject out = Scenarios.run("diff-calc-wizard.json");
        // The status reads "是" by default. Moving the first close-account row's closedate flips it
        // to "否".
        assertEquals(asList(101, 201, 501, 301, "是"), asList(at(out, "view.model.org"), at(out, "view.model.costaccount"),
            at(out, "view.model.period"), at(out, "view.model.currency"), at(out, "view.model.status")));
        out = Scenarios.run("diff-calc-wizard.json",
            s -> s.getJSONObject("data").getJSONArray("cal_closeaccounttable").getJSONObject(0).put("closedate", "2026-12-30"));
        assertEquals("否", text(out, "view.model.status"));
    }

    @Test
    public void diffCalcLogsTakesTheMutexAndStartsTheFullRun() {
        // Calling diffcalc twice lets the second call meet the mutex held by the first.
        JSONObject out = run("[{'type':'open'},{'type':'operation','key':'diffcalc'},{'type':'operation','key':'diffcalc'}]", s -> { });
        assertEquals("sca_restoretaskrunning", text(out, "view.formsShown.0.formId"));
        JSONObject param = JSONObject.parseObject(text(out, "view.formsShown.0.customParams.calcParam"));
        assertEquals(asList(101, 201, 501, 301), asList(param.get("org"), param.get("costaccount"), param.get("period"), param.get("currencyId")));
        // A full run writes a calc report with billtype "2" and a task record with status "1".
        assertEquals("2", text(out, "changes.sca_restore_calcreport.inserted.0.billtype"));
        assertEquals("1", text(out, "changes.sca_taskrecord.inserted.0.status"));
        assertEquals("开启计算", text(out, "records.logs.0.opName"));
        // the second run meets the mutex the first one holds until its task ends
        assertEquals("Org A 正在进行成本计算，请稍后再试。", text(out, "view.notifications.0.message"));
        // The refused second run shows no second progress form.
        assertEquals(1, ((JSONArray) at(out, "view.formsShown")).size());
    }

    @Test
    public void diffCalcIsRefusedWhileTheBookIsSettling() {
        // The lock key "settleaccount_cal" followed by book id 201 blocks the run before any form
        // opens.
        JSONObject out = Scenarios.run("diff-calc-wizard.json", s -> s.put("locks", asList("settleaccount_cal201")));
        assertEquals("Main book正在进行结账或反结账或差异分摊，请稍后再试", text(out, "view.notifications.0.message"));
        assertNull(at(out, "view.formsShown"));
    }

    @Test
    public void diffCalcNeedsAnItemisedAllocationStrategy() {
        JSONObject out = Scenarios.run("diff-calc-wizard.json", s -> s.getJSONObject("data").remove("cad_sysparam"));
        // The refusal ends the run with an error. Only the error's ending is compared, because its
        // prefix is not fixed here.
        assertTrue(text(out, "error").endsWith("合法性检查失败。请配置差异分摊策略(路径:标准成本核算-成本参数-成本核算参数)"));
        out = Scenarios.run("diff-calc-wizard.json",
            s -> s.getJSONObject("data").getJSONArray("cad_sysparam").getJSONObject(0).put("reductstrategy", "OVERALL_REDUCT"));
        assertTrue(text(out, "error").endsWith("当前差异分摊策略是综合分摊，需要调整为分项分摊才可以启用。"));
        assertNull(at(out, "view.formsShown"));
    }

    @Test
    public void specifiedMaterialsAndGroupsExcludeEachOtherPerRowAndRunAsTypeThree() {
        JSONObject out = run(SPECIFY + ",{'type':'operation','key':'diffcalc'}]", s -> { });
        assertEquals(true, at(out, "view.visible.groupstandard"));
        // A row with a material locks its group. A row with a group locks its material. Row 0
        // keeps lot and auxiliary property editable.
        assertEquals(asList(false, true, true, false), asList(at(out, "view.enabled.materialgroup#0"), at(out, "view.enabled.lot#0"),
            at(out, "view.enabled.auxpty#0"), at(out, "view.enabled.material#1")));
        // A specified-material run writes billtype "3" instead of "2".
        assertEquals("3", text(out, "changes.sca_restore_calcreport.inserted.0.billtype"));
        JSONObject param = JSONObject.parseObject(text(out, "view.formsShown.0.customParams.calcParam"));
        // Each entry is an "@"-joined string whose last field is the lot. Material 950 ends in L1,
        // and 951 ends empty.
        assertEquals(asList("950@0@0@0@0@0@L1", "951@0@0@0@0@0@"), param.getJSONArray("specifyMatIds"));
    }

    @Test
    public void specifyingMaterialsNeedsASuccessfulFullRunThisPeriod() {
        // Marking the latest calc report as type "3" leaves no successful full run. The tick is
        // therefore refused and the tick and groupstandard field revert.
        JSONObject out = run(SPECIFY + "]", s -> s.getJSONObject("data").getJSONArray("sca_restore_calcreport").getJSONObject(0).put("type", "3"));
        assertEquals("当期未进行差异分摊或最后一次全量差异分摊失败，不支持指定物料进行差异分摊。", text(out, "view.notifications.0.message"));
        assertEquals(false, at(out, "view.model.isspecifymaterial"));
        assertEquals(false, at(out, "view.visible.groupstandard"));
    }

    @Test
    public void f7sOfferPermittedOrgsFinishedBooksAndTheStandardsMaterialsAndOtherGroups() {
        // These are six extra events: pickers for org, book, material on row 0 and group on row 2,
        // then clearing groupstandard, then the material picker again.
        JSONObject out = run(SPECIFY + ",{'type':'f7','key':'org'},{'type':'f7','key':'costaccount'},{'type':'f7','key':'material','row':0},"
            + "{'type':'f7','key':'materialgroup','row':2},{'type':'setValue','key':'groupstandard','value':null},{'type':'f7','key':'material','row':0}]", s -> { });
        assertEquals(asList("id in (101)"), at(out, "view.f7.0.filters"));
        assertEquals(asList("id in (201)"), at(out, "view.f7.1.filters"));
        // The material picker keeps items created by org 101 or with no creator, and then only id
        // 951.
        assertEquals(asList("(createorg = 101 OR (createorg is null))", "id in (951)"), at(out, "view.f7.2.filters"));
        // The group picker stays within standard 800 and leaves out 810, which row 1 already
        // holds.
        assertEquals(asList("standard = 800", "id not in (810)"), at(out, "view.f7.3.filters"));
        assertEquals(800, at(out, "view.f7.3.customParams.groupStandard"));
        // With groupstandard cleared, the second material picker is cancelled with a tip.
        assertEquals(true, at(out, "view.f7.4.cancel"));
        assertEquals("请先选择物料分类标准。", text(out, "view.notifications.0.message"));
    }

    @Test
    public void checkOpensTheCheckTaskSettingWithTheWizardsScope() {
        JSONObject out = run("[{'type':'open'},{'type':'operation','key':'check'}]", s -> { });
        assertEquals("cad_checktasksetting", text(out, "view.formsShown.0.formId"));
        // The check passes checktype "1", the wizard's form id as calType, and a calc parameter
        // for book 201.
        assertEquals("1", text(out, "view.formsShown.0.customParams.checktype"));
        assertEquals("sca_differencecalcwizards", text(out, "view.formsShown.0.customParams.calType"));
        assertEquals(201, JSONObject.parseObject(text(out, "view.formsShown.0.customParams.calcParam")).get("costaccount"));
    }
}
