package kd.macc.sca.formplugin.autoexec;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** A7: the auto-calc log list: relaunch adds pending rows to t_sca_autocalclog and runs the finish calc per org; cancel sets 05. */
public class ScaAutologListPluginTest {
    private static final String SCENARIO = "autocalc-log-list.json";

    private static JSONObject run(String op, Integer... selection) {
        return Scenarios.run(SCENARIO, s -> {
            s.getJSONObject("form").put("selection", Arrays.asList(selection));
            s.put("events", JSON.parseArray("[{\"type\": \"operation\", \"key\": \"" + op + "\"}]"));
        });
    }

    @Test
    public void relaunchAddsAPendingRowPerLogNotAlreadyPendingAndRunsTheFinishCalcOfItsOrg() {
        JSONObject out = Scenarios.run(SCENARIO);
        List<?> rows = (List<?>) at(out, "tables.t_sca_autocalclog");
        assertEquals(5, rows.size());
        JSONObject added = (JSONObject) rows.get(3);
        assertEquals(Arrays.asList("B", 701, "MO-1", "00", 0, 101, 201, "重新发起的行。", 11), Arrays.asList(added.get("fbiztype"),
            added.get("forderentryid"), added.get("forderno"), added.get("fstatus"), added.get("ftrytimes"), added.get("forgid"),
            added.get("fcostaccountid"), added.get("fexeclog"), added.get("foperatorid")));
        assertEquals(702, at(rows.get(4), "forderentryid"));
        assertEquals(Arrays.asList(101, 201), Arrays.asList(at(out, "changes.sca_taskrecord.inserted.0.org"), at(out, "changes.sca_taskrecord.inserted.0.costaccount")));
        assertEquals("重新发起成功，请刷新后查询执行状态。", at(out, "view.notifications.0.message"));

        String justNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JSONObject pending = Scenarios.run(SCENARIO, s -> s.getJSONObject("data").getJSONArray("sca_autocalclog").getJSONObject(1).put("syncdate", justNow));
        assertEquals(4, ((List<?>) at(pending, "tables.t_sca_autocalclog")).size());
        assertEquals(101, at(pending, "changes.sca_taskrecord.inserted.0.org"));
    }

    @Test
    public void cancelSetsStatus05OnTheSelectedRows() {
        JSONObject out = run("recancel", 41, 42);
        assertEquals(Arrays.asList("05", "05", "02"), Arrays.asList(at(out, "tables.t_sca_autocalclog.0.fstatus"),
            at(out, "tables.t_sca_autocalclog.1.fstatus"), at(out, "tables.t_sca_autocalclog.2.fstatus")));
        assertEquals(11, at(out, "tables.t_sca_autocalclog.0.foperatorid"));
        assertEquals("执行成功。", at(out, "view.notifications.0.message"));
    }

    @Test
    public void refusesARowWithoutCostAccountAndCancellingARowNeitherPendingNorFailed() {
        JSONObject relaunch = run("logrelaunch", 41, 43);
        assertEquals("存在成本账薄为空的数据，请重新选择。", at(relaunch, "view.notifications.0.message"));
        assertNull(at(relaunch, "tables"));
        assertNull(at(relaunch, "changes.sca_taskrecord"));
        JSONObject cancel = run("recancel", 41, 43);
        assertEquals("请选择日志状态为未执行或执行失败的行。", at(cancel, "view.notifications.0.message"));
        assertNull(at(cancel, "tables"));
    }
}
