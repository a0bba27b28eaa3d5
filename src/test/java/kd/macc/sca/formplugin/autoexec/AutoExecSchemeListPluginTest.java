package kd.macc.sca.formplugin.autoexec;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** A1 and A5: the scheme list runs the selected scheme by hand; its filters; the licence check on opening. */
public class AutoExecSchemeListPluginTest {
    private static final String SCENARIO = "autoexec-scheme-list.json";

    @Test
    public void manualExecuteRunsEachStepInOrderAndSavesOneLogAndPurgesOldLogs() {
        JSONObject out = Scenarios.run(SCENARIO);
        assertEquals("正在执行，请稍后查看结果。", text(out, "view.notifications.0.message"));
        assertEquals(Arrays.asList("doSyncBom", "doSyncRoute"), Arrays.asList(at(out, "calls.0.method"), at(out, "calls.1.method")));
        JSONObject log = (JSONObject) at(out, "changes.sca_schemelog.inserted.0");
        assertEquals(Arrays.asList(61, "1", "1", 11, "sca"), Arrays.asList(log.get("scheme"), log.get("executeresult"), log.get("executetype"),
            log.get("executor"), log.get("appnum")));
        assertEquals(Arrays.asList("成功引入3条数据。", "成功引入2条数据。"),
            Arrays.asList(at(log, "entryentity.0.detail"), at(log, "entryentity.1.detail")));
        assertEquals(Arrays.asList(101, 3), Arrays.asList(at(log, "entryentity.0.subentryentity.0.org"), at(log, "entryentity.0.subentryentity.0.successqty")));
        assertEquals(Arrays.asList(81), at(out, "changes.sca_schemelog.deleted"));
    }

    @Test
    public void manualExecuteRefusals() {
        JSONObject none = Scenarios.run(SCENARIO, s -> s.getJSONObject("form").put("selection", Collections.emptyList()));
        assertEquals(null, at(none, "view.notifications"));
        assertEquals(Collections.emptyMap(), at(none, "changes"));
        JSONObject two = Scenarios.run(SCENARIO, s -> s.getJSONObject("form").put("selection", Arrays.asList(61, 63)));
        assertEquals("请选择单行进行手工执行操作。", text(two, "view.notifications.0.message"));
        assertEquals(Collections.emptyMap(), at(two, "changes"));
        JSONObject disabled = Scenarios.run(SCENARIO, s -> s.getJSONObject("form").put("selection", Arrays.asList(62)));
        assertEquals("执行失败。禁用的方案不允许执行。", text(disabled, "view.notifications.0.message"));
        assertEquals(Collections.emptyMap(), at(disabled, "changes"));
    }

    @Test
    public void openingIsRefusedWithTheLicenceChecksMessage() {
        JSONObject out = Scenarios.run(SCENARIO, s -> s.put("events", JSON.parseArray("[{\"type\": \"open\"}, {\"type\": \"setFilter\"}]")));
        assertEquals("No licence: user 11 is not in licence group 401.", text(out, "view.openCancelled"));
        assertEquals(null, at(out, "view.listRows"));
    }

    @Test
    public void listKeepsItsAppsSchemesAndWhenRealTimeOnlyRealTimeSchemesAndTellsOpenedBills() {
        JSONObject plain = Scenarios.run(SCENARIO, s -> s.put("events", JSON.parseArray("[{\"type\": \"setFilter\"}, {\"type\": \"showBill\", \"pk\": 61}]")));
        assertEquals(Arrays.asList(61, 62, 63), at(plain, "view.listRows"));
        assertEquals(Collections.emptyMap(), at(plain, "view.formsShown.0.customParams"));
        JSONObject realTime = Scenarios.run(SCENARIO, s -> {
            s.getJSONObject("form").put("customParams", JSON.parseObject("{\"isRealTime\": \"true\"}"));
            s.put("events", JSON.parseArray("[{\"type\": \"setFilter\"}, {\"type\": \"showBill\", \"pk\": 63}]"));
        });
        assertEquals(Arrays.asList(63), at(realTime, "view.listRows"));
        assertEquals("true", text(realTime, "view.formsShown.0.customParams.isRealTime"));
    }
}
