/*
 * Tests the auto-calc log list's relaunch and cancel operations through scenario runs. A relaunch
 * inserts one new log with status "00" for each selected log that is not already pending, and
 * inserts a task record per org and cost account for the finish calc. A cancel sets the log to
 * "05" with the operator. Logs with no cost account, or cancels of logs in other states, are
 * refused before anything is written.
 */
package kd.macc.sca.formplugin.autoexec;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The auto-calc log list: relaunch adds pending logs (by SQL) and runs the finish calc per org; cancel sets 05. */
public class ScaAutologListPluginTest {
    private static final String SCENARIO = "autocalc-log-list.json";

    /**
     * Replaces the selection and sets one operation event; the stored data stays as it is.
     */
    private static JSONObject run(String op, Integer... selection) {
        return Scenarios.run(SCENARIO, s -> {
            s.getJSONObject("form").put("selection", Arrays.asList(selection));
            s.put("events", JSON.parseArray("[{\"type\": \"operation\", \"key\": \"" + op + "\"}]"));
        });
    }

    @Test
    public void relaunchAddsAPendingLogPerLogNotAlreadyPendingThatTheListShowsAndRunsTheFinishCalcOfItsOrg() {
        // A setFilter event is appended after the stored relaunch, so the list rows include the
        // new logs.
        JSONObject out = Scenarios.run(SCENARIO, s -> s.getJSONArray("events").add(JSON.parseObject("{\"type\": \"setFilter\"}")));
        List<?> added = (List<?>) at(out, "changes.sca_autocalclog.inserted");
        assertEquals(2, added.size());
        JSONObject log = (JSONObject) added.get(0);
        // The new log copies the order entry and org data of the source log, with status "00",
        // trytimes 0, the relaunch text and operator 11.
        assertEquals(Arrays.asList("B", 701, "MO-1", "00", 0, 101, 201, "重新发起的行。", 11), Arrays.asList(log.get("biztype"),
            log.get("orderentryid"), log.get("orderno"), log.get("status"), log.get("trytimes"), log.get("org"),
            log.get("costaccount"), log.get("execlog"), log.get("operator")));
        assertEquals(702, at(added.get(1), "orderentryid"));
        // The two new ids come after the three existing rows 41, 42 and 43.
        assertEquals(Arrays.asList(41, 42, 43, log.get("id"), at(added.get(1), "id")), at(out, "view.listRows"));
        assertEquals(Arrays.asList(101, 201), Arrays.asList(at(out, "changes.sca_taskrecord.inserted.0.org"), at(out, "changes.sca_taskrecord.inserted.0.costaccount")));
        assertEquals("重新发起成功，请刷新后查询执行状态。", at(out, "view.notifications.0.message"));
        // No data set opened for scaautocalclog is left open after the run.
        assertEquals(Collections.emptyList(), Scenarios.openDataSets("scaautocalclog"));

        // A sync date of now makes log 1 count as pending, so only one log is relaunched, still
        // for org 101.
        JSONObject pending = Scenarios.run(SCENARIO, s -> s.getJSONObject("data").getJSONArray("sca_autocalclog").getJSONObject(1).put("syncdate", justNow()));
        assertEquals(1, ((List<?>) at(pending, "changes.sca_autocalclog.inserted")).size());
        assertEquals(101, at(pending, "changes.sca_taskrecord.inserted.0.org"));
    }

    /**
     * The current time in the format the data rows use for syncdate.
     */
    private static String justNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    @Test
    public void cancelShowsTheLogAs05AndARelaunchThenJudgesItOn05() {
        // Log 42 is pending through its fresh sync date; the cancel sets it to "05" and the
        // relaunch after it judges it on that status.
        JSONObject out = Scenarios.run(SCENARIO, s -> {
            s.getJSONObject("data").getJSONArray("sca_autocalclog").getJSONObject(1).put("syncdate", justNow());
            s.getJSONObject("form").put("selection", Arrays.asList(42));
            s.put("events", JSON.parseArray("[{\"type\": \"operation\", \"key\": \"recancel\"}, {\"type\": \"operation\", \"key\": \"logrelaunch\"}]"));
        });
        assertEquals(Arrays.asList(42, "05", 11), Arrays.asList(at(out, "changes.sca_autocalclog.updated.0.id"),
            at(out, "changes.sca_autocalclog.updated.0.status"), at(out, "changes.sca_autocalclog.updated.0.operator")));
        assertEquals(1, ((List<?>) at(out, "changes.sca_autocalclog.updated")).size());
        assertEquals("执行成功。", at(out, "view.notifications.0.message"));
        // no longer pending, the cancelled log is relaunched
        assertEquals(Arrays.asList(702, "00"), Arrays.asList(at(out, "changes.sca_autocalclog.inserted.0.orderentryid"),
            at(out, "changes.sca_autocalclog.inserted.0.status")));
    }

    @Test
    public void refusesARowWithoutCostAccountAndCancellingARowNeitherPendingNorFailed() {
        // Logs 41 and 43 include one with no cost account, so the relaunch writes no tables and no
        // task records.
        JSONObject relaunch = run("logrelaunch", 41, 43);
        assertEquals("存在成本账薄为空的数据，请重新选择。", at(relaunch, "view.notifications.0.message"));
        assertNull(at(relaunch, "tables"));
        assertNull(at(relaunch, "changes.sca_taskrecord"));
        // The same two rows include one neither pending nor failed, so the cancel is refused and
        // writes nothing.
        JSONObject cancel = run("recancel", 41, 43);
        assertEquals("请选择日志状态为未执行或执行失败的行。", at(cancel, "view.notifications.0.message"));
        assertNull(at(cancel, "tables"));
    }
}
