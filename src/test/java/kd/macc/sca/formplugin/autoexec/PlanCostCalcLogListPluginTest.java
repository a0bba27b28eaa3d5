/*
 * Runs the plan cost log list scenario as stored and with overrides. The default selection
 * includes a succeeded log, so relaunch first asks with callback confirmExec, then calls selCalc
 * with the selection and refreshes. Answering No at the second event leaves no calls. Selecting
 * only log 32 runs at once, and a selCalc stub that returns status false is shown as a calculation
 * error.
 */
package kd.macc.sca.formplugin.autoexec;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The plan cost log list's relaunch (a confirm first when a selected log succeeded) and its cost-type F7 filter. */
public class PlanCostCalcLogListPluginTest {
    private static final String SCENARIO = "plan-cost-calclog-list.json";

    @Test
    public void relaunchWithASuccessAsksFirstThenCalculatesTheSelectionAndTheCostTypeF7OffersType0() {
        JSONObject out = Scenarios.run(SCENARIO);
        assertEquals("confirmExec", at(out, "view.confirms.0.callBackId"));
        assertEquals("selCalc", at(out, "calls.0.method"));
        // The arguments are compared as sets, so the test does not depend on the order of the ids.
        assertEquals(new HashSet<>(Arrays.asList(31, 32)), new HashSet<>((List<?>) at(out, "calls.0.args.0")));
        assertEquals("执行成功！", at(out, "view.notifications.0.message"));
        assertEquals(Arrays.asList("logrelaunch", "refresh"), at(out, "view.operations"));
        // The cost-type F7 lists only types whose type field is '0'.
        assertEquals(Arrays.asList("type = '0'"), at(out, "view.filterF7.0.filters"));

        // Event 1 is the answer to the confirm; changing it to No stops the calculation.
        JSONObject no = Scenarios.run(SCENARIO, s -> s.getJSONArray("events").getJSONObject(1).put("result", "No"));
        assertEquals(java.util.Collections.emptyList(), at(no, "calls"));
    }

    @Test
    public void relaunchWithoutSuccessesRunsAtOnceAndAFailedCalculationIsShown() {
        JSONObject out = Scenarios.run(SCENARIO, s -> {
            s.getJSONObject("form").put("selection", Arrays.asList(32));
            // This stub makes selCalc return status false instead of throwing, which drives the
            // error message path.
            s.put("services", JSON.parseObject("{\"cad.PlanCostService.selCalc\": {\"status\": false}}"));
            s.put("events", JSON.parseArray("[{\"type\": \"operation\", \"key\": \"logrelaunch\"}]"));
        });
        assertEquals(null, at(out, "view.confirms"));
        assertEquals(Arrays.asList(32), at(out, "calls.0.args.0"));
        assertEquals("计划成本计算发生异常", at(out, "view.notifications.0.message"));
    }
}
