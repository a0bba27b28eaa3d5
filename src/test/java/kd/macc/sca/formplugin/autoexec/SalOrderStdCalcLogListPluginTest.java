/*
 * Drives the sales-order standard-cost log list through scenario runs, one per feature, each
 * changing the stored selection, data, service stubs or events. run replaces the selection and the
 * events; op wraps a single operation event. The assertions read recorded service calls, updated
 * or inserted log rows, forms shown and notifications. The reports test also shows that update
 * logs open their reports on the target cost type.
 */
package kd.macc.sca.formplugin.autoexec;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The sales-order standard-cost log list: relaunch, cancel, manual update, reports, track-number resync, bill type update, refresh, links. */
public class SalOrderStdCalcLogListPluginTest {
    private static final String SCENARIO = "salorder-stdcalc-log-list.json";

    /**
     * Both the selection and the events of the stored scenario are replaced, so only the data and
     * the stubs remain as stored.
     */
    private static JSONObject run(List<?> selection, String events) {
        return Scenarios.run(SCENARIO, s -> {
            s.getJSONObject("form").put("selection", selection);
            s.put("events", JSON.parseArray(events));
        });
    }

    private static JSONObject op(String key, Object... selection) {
        return run(Arrays.asList(selection), "[{\"type\": \"operation\", \"key\": \"" + key + "\"}]");
    }

    @Test
    public void relaunchCalculatesTheLogsNotSucceededAndShowsTheResultWhenTheProgressCloses() {
        // In the default selection only log 52 has not succeeded, so it alone is calculated. The
        // completion message comes when the progress form closes through its closeBack_doCalc
        // callback.
        JSONObject out = Scenarios.run(SCENARIO);
        assertEquals("doCalcForManu", at(out, "calls.0.method"));
        assertEquals(Arrays.asList(52), at(out, "calls.0.args.0"));
        assertEquals("closeBack_doCalc", at(out, "view.formsShown.0.closeCallBack"));
        assertEquals("卷算完成", at(out, "view.notifications.0.message"));
        assertEquals(Arrays.asList("logrelaunch", "refresh"), at(out, "view.operations"));
    }

    @Test
    public void relaunchOfOnlySucceededLogsAsksFirstAndAFailedCallMarksThemFailed() {
        JSONObject out = Scenarios.run(SCENARIO, s -> {
            s.getJSONObject("form").put("selection", Arrays.asList(51));
            // The service stub throws, and a Yes is inserted after the operation, so the run gets
            // past the confirm and reaches the failure branch.
            s.put("services", JSON.parseObject("{\"cad.StdCostService.doCalcForManu\": {\"throw\": \"down\"}}"));
            s.getJSONArray("events").add(1, JSON.parseObject("{\"type\": \"confirm\", \"callBackId\": \"callback_confirm\", \"result\": \"Yes\"}"));
        });
        assertEquals("callback_confirm", at(out, "view.confirms.0.callBackId"));
        JSONObject log = (JSONObject) at(out, "changes.sca_salorderstdcalclog.updated.0");
        // The failed call writes status "03", raises trytimes to 2, stores the failure text and
        // keeps operation type "1".
        assertEquals(Arrays.asList(51, "03", 2, "调用卷算微服务失败", "1"), Arrays.asList(log.get("id"), log.get("status"),
            log.get("trytimes"), log.get("execlog"), log.get("operationtype")));
        assertEquals(Arrays.asList("error", "卷算失败"), Arrays.asList(at(out, "view.notifications.0.type"), at(out, "view.notifications.0.message")));
    }

    @Test
    public void relaunchRefusesMoreThan50LogsAndRunningLogs() {
        // Ids 1000 to 1050 make 51 rows, one more than the limit of 50.
        List<Object> many = new ArrayList<>();
        for (int i = 0; i < 51; i++) {
            many.add(1000 + i);
        }
        JSONObject tooMany = run(many, "[{\"type\": \"operation\", \"key\": \"logrelaunch\"}]");
        assertEquals("请最多选择50条日志。", at(tooMany, "view.notifications.0.message"));
        // Log 53 is running, so the whole selection is refused before any service call.
        JSONObject running = op("logrelaunch", 52, 53);
        assertEquals("存在日志状态为运行中的数据，请重新选择。", at(running, "view.notifications.0.message"));
        assertEquals(Collections.emptyList(), at(running, "calls"));
    }

    @Test
    public void cancelShowsTheLogsAs05() {
        // Both selected logs become "05" and carry operator 11; exactly two rows are updated.
        JSONObject out = op("recancel", 51, 52);
        assertEquals(Arrays.asList(51, "05", 11, 52, "05"), Arrays.asList(at(out, "changes.sca_salorderstdcalclog.updated.0.id"),
            at(out, "changes.sca_salorderstdcalclog.updated.0.status"), at(out, "changes.sca_salorderstdcalclog.updated.0.operator"),
            at(out, "changes.sca_salorderstdcalclog.updated.1.id"), at(out, "changes.sca_salorderstdcalclog.updated.1.status")));
        assertEquals(2, ((List<?>) at(out, "changes.sca_salorderstdcalclog.updated")).size());
    }

    @Test
    public void manualUpdateSendsTheSucceededLogsUnlessAGroupMixesTrackNumbers() {
        // From 51 and 52 only the succeeded 51 is sent to the update service.
        JSONObject out = op("manuupdate", 51, 52);
        assertEquals("doUpdateForManu", at(out, "calls.0.method"));
        assertEquals(Arrays.asList(51), at(out, "calls.0.args.0"));
        assertEquals("手工更新完成，请查看更新状态。", at(out, "view.notifications.0.message"));
        JSONObject mixed = Scenarios.run(SCENARIO, s -> {
            // Log 54 is succeeded and has no track number; selected with 51, its group mixes rows
            // with and without track numbers, so the update is refused and no call is made.
            s.getJSONObject("data").getJSONArray("sca_salorderstdcalclog").add(JSON.parseObject(
                "{\"id\": 54, \"status\": \"02\", \"costtype\": 901, \"targetcosttype\": 902}"));
            s.getJSONObject("form").put("selection", Arrays.asList(51, 54));
            s.put("events", JSON.parseArray("[{\"type\": \"operation\", \"key\": \"manuupdate\"}]"));
        });
        assertEquals("不支持既包含有跟踪号的物料，又包含无跟踪号的物料进行手工更新。", at(mixed, "view.notifications.0.message"));
        assertEquals(Collections.emptyList(), at(mixed, "calls"));
        // A selection with no succeeded log gets its own refusal.
        assertEquals("不存在执行状态为成功的数据，请重新选择。", at(op("manuupdate", 52), "view.notifications.0.message"));
        JSONObject failed = Scenarios.run(SCENARIO, s -> {
            // A throwing update service is shown as an error notification, not as a thrown
            // exception.
            s.put("services", JSON.parseObject("{\"cad.StdCostService.doUpdateForManu\": {\"throw\": \"down\"}}"));
            s.getJSONObject("form").put("selection", Arrays.asList(51));
            s.put("events", JSON.parseArray("[{\"type\": \"operation\", \"key\": \"manuupdate\"}]"));
        });
        assertEquals(Arrays.asList("error", "手工调用更新服务失败。"), Arrays.asList(at(failed, "view.notifications.0.type"), at(failed, "view.notifications.0.message")));
    }

    @Test
    public void theThreeReportsOpenOnTheLogsCostTypeOnlyForSucceededLogs() {
        // The sub-item report is filtered on costtype = 901, the selected log's cost type.
        JSONObject sub = op("querystdcost_sub", 51);
        assertEquals("cad_finalstdrpt", at(sub, "view.formsShown.0.formId"));
        assertEquals(JSON.parseObject("{\"compareType\": \"=\", \"propName\": \"costtype\", \"value\": 901}"), at(sub, "view.formsShown.0.queryFilter.0"));
        assertEquals("cad_stdrpt", at(op("querystdcost_com", 51), "view.formsShown.0.formId"));
        JSONObject level = op("querystdcost_level", 51);
        assertEquals("cad_stdcostlevelrptnew", at(level, "view.formsShown.0.formId"));
        JSONObject param = JSON.parseObject(text(level, "view.formsShown.0.customParams.param"));
        // The level report gets its filters as one JSON param holding the cost type and lists of
        // materials (501) and track numbers (521).
        assertEquals(Arrays.asList(901, Arrays.asList(501), Arrays.asList(521)), Arrays.asList(param.get("costtype"), param.get("mulmaterial"), param.get("multracknumber")));
        // update logs open the reports on their one target cost type, whatever their cost types
        JSONObject update = Scenarios.run(SCENARIO, s -> {
            // Log 55 has cost type 902 and log 56 has none, but both target 901, so both reports
            // open on 901.
            s.getJSONObject("data").getJSONArray("sca_salorderstdcalclog").addAll(JSON.parseArray("[{\"id\": 55, \"status\": \"02\", "
                + "\"operationtype\": \"2\", \"costtype\": 902, \"targetcosttype\": 901}, {\"id\": 56, \"status\": \"02\", \"operationtype\": \"2\", \"targetcosttype\": 901}]"));
            s.getJSONObject("form").put("selection", Arrays.asList(55, 56));
            s.put("events", JSON.parseArray("[{\"type\": \"operation\", \"key\": \"querystdcost_sub\"}, {\"type\": \"operation\", \"key\": \"querystdcost_level\"}]"));
        });
        assertEquals(901, at(update, "view.formsShown.0.queryFilter.0.value"));
        assertEquals(901, JSON.parseObject(text(update, "view.formsShown.1.customParams.param")).get("costtype"));
        // Mixing succeeded 51 with unsucceeded 52 refuses the report and shows no form.
        JSONObject failed = op("querystdcost_sub", 51, 52);
        assertEquals("存在日志状态为非成功的数据，请重新选择。", at(failed, "view.notifications.0.message"));
        assertNull(at(failed, "view.formsShown"));
    }

    @Test
    public void resyncAsksForTheDatesAndAddsLogsForAuditedOrdersTrackNumbersWithoutOneOfTheOrgAndItsFactory() {
        JSONObject out = Scenarios.run(SCENARIO, s -> {
            JSONObject data = s.getJSONObject("data");
            data.getJSONArray("bos_org").add(JSON.parseObject("{\"id\": 102, \"name\": \"Factory\"}"));
            // This relation row links factory org 102 to org 101, so entries produced at 102 count
            // for org 101.
            data.put("bos_org_biz", JSON.parseArray("[{\"org\": 102, \"fromviewtype\": \"10\", \"toorg\": 101, \"toviewtype\": \"04\"}]"));
            // A third order entry, 7005, is produced at org 102 and has track number 525.
            data.getJSONArray("sm_salorder").getJSONObject(0).getJSONArray("billentry").add(JSON.parseObject(
                "{\"id\": 7005, \"seq\": 3, \"material\": {\"id\": 501}, \"tracknumber\": 525, \"proorg\": {\"id\": 102}}"));
            s.getJSONObject("form").put("selection", Collections.emptyList());
            // The operation opens the date dialog, the closed event returns the dates under
            // dateRange, and setFilter lets the test read the list rows afterwards.
            s.put("events", JSON.parseArray("[{\"type\": \"operation\", \"key\": \"resyncetracknum\"}, {\"type\": \"closed\", \"actionId\": \"dateRange\", "
                + "\"returnValues\": {\"begindate\": \"2024-03-01\", \"enddate\": \"2024-03-31\"}}, {\"type\": \"setFilter\"}]"));
        });
        assertEquals("sca_resyncetracknum", at(out, "view.formsShown.0.formId"));
        assertEquals("重新同步跟踪号完成", at(out, "view.notifications.0.message"));
        List<?> added = (List<?>) at(out, "changes.sca_salorderstdcalclog.inserted");
        // Two logs are added: entry 7003 with track number 523 for org 101, and entry 7005 for org
        // 101 with manuorg 102.
        assertEquals(2, added.size());
        JSONObject log = (JSONObject) added.get(0);
        assertEquals(Arrays.asList(7003, 523, 101, 901, 902, "00", "1", "SO-1"), Arrays.asList(log.get("salorderentryid"), log.get("tracknumber"),
            log.get("org"), log.get("costtype"), log.get("targetcosttype"), log.get("status"), log.get("operationtype"), log.get("salorderno")));
        assertEquals(Arrays.asList(7005, 101, 102), Arrays.asList(at(added.get(1), "salorderentryid"), at(added.get(1), "org"), at(added.get(1), "manuorg")));
        // Both new log ids appear among the list rows after the filter event.
        assertTrue(((List<?>) at(out, "view.listRows")).containsAll(Arrays.asList(log.get("id"), at(added.get(1), "id"))));
    }

    @Test
    public void billTypeUpdateRefreshAndTheLinkToTheTaskRecord() {
        // Five events run in one view: the bill type update, a refresh, a click on the execlog
        // link, then two packageData events, one with the report text and one with a blank.
        JSONObject out = run(Arrays.asList(51), "[{\"type\": \"itemClick\", \"key\": \"billtypeupdate\"},"
            + "{\"type\": \"itemClick\", \"key\": \"tblrefresh\", \"operationKey\": \"refresh\"}, {\"type\": \"hyperLinkClick\", \"field\": \"execlog\"},"
            + "{\"type\": \"packageData\", \"key\": \"execlog\", \"value\": \"联查跟踪号成本自动卷算报告\"}, {\"type\": \"packageData\", \"key\": \"execlog\", \"value\": \" \"}]");
        // Log 51 gets bill type 981, and the updateDataStatus call follows.
        assertEquals(Arrays.asList(51, 981), Arrays.asList(at(out, "changes.sca_salorderstdcalclog.updated.0.id"),
            at(out, "changes.sca_salorderstdcalclog.updated.0.billtype")));
        assertEquals("updateDataStatus", at(out, "calls.0.method"));
        // The execlog link opens task record 951.
        assertEquals(Arrays.asList("cad_calctaskrecord", 951), Arrays.asList(at(out, "view.formsShown.0.formId"), at(out, "view.formsShown.0.pkId")));
        // Only the cell showing the report text is rendered as a link; the blank cell is not.
        assertEquals(Arrays.asList(true, false), at(out, "view.cellLinks"));
    }
}
