package kd.macc.sca.formplugin.autoexec;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The resync date dialog returns its begin and end dates to the list and closes. */
public class SalOrderLogSyncTimePluginTest {
    @Test
    public void okReturnsTheDatesAndCloses() {
        JSONObject out = Scenarios.run("salorder-log-sync-time.json");
        assertEquals(JSON.parseObject("{\"begindate\": \"2024-03-01 00:00:00\", \"enddate\": \"2024-03-31 00:00:00\"}"), at(out, "view.returnedData"));
        assertEquals(Boolean.TRUE, at(out, "view.closed"));
    }
}
