package kd.macc.sca.formplugin.autoexec;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The plan cost list's data upgrade: after a confirm, the plan cost results' material ids become their master ids (by SQL). */
public class PlanCostListPluginTest {
    @Test
    public void yesRewritesEachMaterialIdFoundToItsMasterIdAndNoChangesNothing() {
        JSONObject out = Scenarios.run("plan-cost-list.json");
        assertEquals("confirmExec", at(out, "view.confirms.0.callBackId"));
        assertEquals(JSON.parse("[{\"id\": 1, \"material\": 601}]"), at(out, "changes.sca_plancostcalcresult.updated"));
        assertEquals("升级成功！", at(out, "view.notifications.0.message"));

        JSONObject no = Scenarios.run("plan-cost-list.json", s -> s.getJSONArray("events").getJSONObject(1).put("result", "No"));
        assertEquals(null, at(no, "tables"));
        assertEquals(Arrays.asList("dataupdate"), at(no, "view.operations"));
    }
}
