/*
 * Runs the scheme-log-list scenario twice and compares the rows the plugin lists. As stored, the
 * form asks for real-time logs. Removing isRealTime from its custom parameters widens the rows
 * from 31 alone to 31 and 32.
 */
package kd.macc.sca.formplugin.autoexec;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The scheme log list keeps its app's logs, and only real-time schemes' logs when asked. */
public class SchemeLogListPluginTest {

    @Test
    public void realTimeListKeepsLogsOfRealTimeSchemesOfItsApp() {
        JSONObject out = Scenarios.run("scheme-log-list.json");
        assertEquals(Arrays.asList(31), at(out, "view.listRows"));
    }

    @Test
    public void plainListKeepsEveryLogOfItsApp() {
        // The mutator edits the scenario's form parameters before the run, so the plugin never
        // sees the real-time flag.
        JSONObject out = Scenarios.run("scheme-log-list.json",
            s -> s.getJSONObject("form").getJSONObject("customParams").remove("isRealTime"));
        assertEquals(Arrays.asList(31, 32), at(out, "view.listRows"));
    }
}
