/*
 * Tests the scheme list plugin in two ways: through the scenario runner, whose opening the licence
 * check refuses, and through a list view built by hand once the runner has only seeded the store.
 * listBehindOpening loads the scenario, removes its form and events, runs it, and then builds a
 * list view of the scheme form with the plugin and the given selected keys. manualExecute,
 * listRows and openBill all start from that view. manualExecute fires the operation, waits for the
 * pooled work, and reads back the view record, the store changes and the recorded service calls as
 * one JSON object.
 */
package kd.macc.sca.formplugin.autoexec;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Json;
import kd.bos.host.Scenarios;
import kd.bos.host.Store;
import kd.bos.host.ThreadPoolsHost;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The licence check on opening; behind it, the scheme list runs the selected scheme by hand, and its filters. */
public class AutoExecSchemeListPluginTest {
    /**
     * Every test here uses this scenario file; the hand-built list takes only its data.
     */
    private static final String SCENARIO = "autoexec-scheme-list.json";

    /** The list page behind its licence check, which the runner never passes: the runner seeds the store, and the
     * test alone builds the page as it stands after opening. */
    private static HostView listBehindOpening(Map<String, Object> customParams, long... selection) {
        JSONObject scenario = Scenarios.load(SCENARIO);
        // Without its form and events the run never reaches the refused opening, so all that
        // remains is the seeded data that the view below reads.
        scenario.remove("form");
        scenario.remove("events");
        Scenarios.run(scenario);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("sca_autoexecsheme");
        param.setAppId("sca");
        // Custom params such as isRealTime go into the show parameter before the plugin is
        // attached, so the plugin's filter and bill hooks can see them.
        customParams.forEach(param::setCustomParam);
        HostView view = new HostView(param, "sca_autoexecsheme", "list", null);
        view.addPlugin(new AutoExecSchemeListPlugin());
        // Each key becomes one selected row; with no keys the selection stays empty, which the
        // refusal test relies on.
        for (long pk : selection) {
            view.getSelectedRows().add(new ListSelectedRow(pk));
        }
        return view;
    }

    /** "Execute by hand" on the list behind its opening, with what came of it as the runner prints it. */
    private static JSONObject manualExecute(long... selection) {
        HostView view = listBehindOpening(Collections.emptyMap(), selection);
        view.invokeOperation("manualexecute");
        // The operation hands its work to the host thread pools, so the results are read only
        // after every queued task has finished; reading earlier could miss the log insert and the
        // service calls.
        ThreadPoolsHost.awaitAll();
        // Printing through Json.print and parsing again turns the view, changes and calls into
        // plain JSON, so the at/text paths read them the same way they read the runner's output.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("view", view.getRecord());
        out.put("changes", Store.get().changes());
        out.put("calls", Host.CALLS);
        return JSON.parseObject(Json.print(out));
    }

    @Test
    public void manualExecuteRunsEachStepInOrderAndSavesOneLogAndPurgesOldLogs() {
        // Scheme 61 is the one enabled row; its two steps run in order and yield one log with one
        // detail entry per step.
        JSONObject out = manualExecute(61);
        assertEquals("正在执行，请稍后查看结果。", text(out, "view.notifications.0.message"));
        assertEquals(Arrays.asList("doSyncBom", "doSyncRoute"), Arrays.asList(at(out, "calls.0.method"), at(out, "calls.1.method")));
        JSONObject log = (JSONObject) at(out, "changes.sca_schemelog.inserted.0");
        // The log links scheme 61 to executor 11 and app sca, with result and type both "1".
        assertEquals(Arrays.asList(61, "1", "1", 11, "sca"), Arrays.asList(log.get("scheme"), log.get("executeresult"), log.get("executetype"),
            log.get("executor"), log.get("appnum")));
        assertEquals(Arrays.asList("成功引入3条数据。", "成功引入2条数据。"),
            Arrays.asList(at(log, "entryentity.0.detail"), at(log, "entryentity.1.detail")));
        // The first step's sub-entry records org 101 and 3 successes, which matches its detail
        // text.
        assertEquals(Arrays.asList(101, 3), Arrays.asList(at(log, "entryentity.0.subentryentity.0.org"), at(log, "entryentity.0.subentryentity.0.successqty")));
        // Old log 81 is deleted as the purge step, in the same run that inserts the new log.
        assertEquals(Arrays.asList(81), at(out, "changes.sca_schemelog.deleted"));
    }

    @Test
    public void manualExecuteRefusals() {
        // An empty selection shows no notification and changes nothing; two rows, or the disabled
        // scheme 62, each get a refusal message and also change nothing.
        JSONObject none = manualExecute();
        assertEquals(null, at(none, "view.notifications"));
        assertEquals(Collections.emptyMap(), at(none, "changes"));
        JSONObject two = manualExecute(61, 63);
        assertEquals("请选择单行进行手工执行操作。", text(two, "view.notifications.0.message"));
        assertEquals(Collections.emptyMap(), at(two, "changes"));
        JSONObject disabled = manualExecute(62);
        assertEquals("执行失败。禁用的方案不允许执行。", text(disabled, "view.notifications.0.message"));
        assertEquals(Collections.emptyMap(), at(disabled, "changes"));
    }

    @Test
    public void openingIsRefusedWithTheLicenceChecksMessageAndNoActionRunsWhetherOrNotTheScenarioOpens() {
        // Even with open and setFilter events added, the opening is cancelled with the licence
        // message and the list produces no rows.
        JSONObject out = Scenarios.run(SCENARIO, s -> s.put("events", JSON.parseArray("[{\"type\": \"open\"}, {\"type\": \"setFilter\"}]")));
        assertEquals("No licence: user 11 is not in licence group 401.", text(out, "view.openCancelled"));
        assertEquals(null, at(out, "view.listRows"));
        // The plain scenario leaves no operations, no changes and no calls behind it.
        JSONObject unopened = Scenarios.run(SCENARIO);
        assertEquals("No licence: user 11 is not in licence group 401.", text(unopened, "view.openCancelled"));
        assertEquals(null, at(unopened, "view.operations"));
        assertEquals(Collections.emptyMap(), at(unopened, "changes"));
        assertEquals(Collections.emptyList(), at(unopened, "calls"));
    }

    @Test
    public void listKeepsItsAppsSchemesAndWhenRealTimeOnlyRealTimeSchemesAndTellsOpenedBills() {
        // Without isRealTime the filter keeps all three schemes and the opened bill gets no custom
        // params; with isRealTime "true" only scheme 63 passes and the bill gets the same flag.
        assertEquals(Arrays.asList(61L, 62L, 63L), listRows(Collections.emptyMap()));
        assertEquals(Collections.emptyMap(), openBill(Collections.emptyMap()));
        Map<String, Object> realTime = Collections.singletonMap("isRealTime", "true");
        assertEquals(Arrays.asList(63L), listRows(realTime));
        assertEquals("true", openBill(realTime).get("isRealTime"));
    }

    private static Object listRows(Map<String, Object> customParams) {
        SetFilterEvent filter = new SetFilterEvent();
        ((AutoExecSchemeListPlugin) listBehindOpening(customParams).getPlugins().get(0)).setFilter(filter);
        // The primary keys are queried with exactly the QFilters that setFilter put into the
        // event, so the result is what the list would show.
        return QueryServiceHelper.queryPrimaryKeys("sca_autoexecsheme", filter.getQFilters().toArray(new QFilter[0]), null, -1);
    }

    /** A bill opened from the list after its filter was set: the custom params the list hands it. */
    private static Map<String, Object> openBill(Map<String, Object> customParams) {
        HostView view = listBehindOpening(customParams);
        AutoExecSchemeListPlugin plugin = (AutoExecSchemeListPlugin) view.getPlugins().get(0);
        // The filter hook runs before the bill hook, in the same order the list uses; the test
        // then reads the params the plugin handed to the bill.
        plugin.setFilter(new SetFilterEvent());
        BillShowParameter bill = new BillShowParameter();
        plugin.beforeShowBill(new BeforeShowBillFormEvent(view, bill));
        return bill.getCustomParams();
    }
}
