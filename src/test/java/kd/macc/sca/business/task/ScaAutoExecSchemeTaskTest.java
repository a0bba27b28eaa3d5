/*
 * Runs the scheduled task class against autoexec-scheme-list.json with a params string, then
 * checks the scheme log it saves, or that nothing at all runs for a disabled scheme.
 */
package kd.macc.sca.business.task;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The scheduled task runs the scheme named by its params, as its executor, with the scheduled execute type. */
public class ScaAutoExecSchemeTaskTest {

    private static JSONObject run(String paramJson) {
        return Scenarios.run("autoexec-scheme-list.json", s -> {
            // The form and its events are removed so only the task runs, under user 1.
            s.remove("form");
            s.remove("events");
            s.put("user", 1);
            s.put("task", JSON.parseObject("{\"class\": \"kd.macc.sca.business.task.ScaAutoExecSchemeTask\"}").fluentPut("paramjsonstr", paramJson));
        });
    }

    @Test
    public void runsTheSchemeAsItsExecutorWithTheScheduledType() {
        JSONObject out = run("{\"schemeId\":61, \"appId\":\"sca\"}");
        // The log names scheme 61, execute type 0, executor 11 and app sca; executor 11 differs
        // from the running user 1, so the executor is not the user who ran the task.
        assertEquals(Arrays.asList(61, "0", 11, "sca"), Arrays.asList(at(out, "changes.sca_schemelog.inserted.0.scheme"),
            at(out, "changes.sca_schemelog.inserted.0.executetype"), at(out, "changes.sca_schemelog.inserted.0.executor"),
            at(out, "changes.sca_schemelog.inserted.0.appnum")));
        // Entry line index 1 is read, so it is the second step's detail that is checked.
        assertEquals("成功引入2条数据。", text(out, "changes.sca_schemelog.inserted.0.entryentity.1.detail"));
    }

    @Test
    public void aDisabledSchemeIsNotRun() {
        // Scheme 62 leaves no scheme log and makes no remote call.
        JSONObject out = run("{\"schemeId\":62, \"appId\":\"sca\"}");
        assertEquals(null, at(out, "changes.sca_schemelog"));
        assertEquals(0, ((java.util.List<?>) at(out, "calls")).size());
    }
}
