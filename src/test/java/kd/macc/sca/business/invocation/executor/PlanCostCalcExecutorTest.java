/*
 * Runs the plan cost calc step and checks that the only argument is the org id list and that the
 * answered status and count decide the log. A true status gives result 1 and a detail with the
 * count. A false status gives result 0. Missing orgs, or an operation other than PLANCOSTCALC,
 * mean no call is made.
 */
package kd.macc.sca.business.invocation.executor;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/** The plan cost calc of a scheme step: the orgs sent, the result and count the service answers. */
public class PlanCostCalcExecutorTest {
    private static final String SERVICE = "cad.PlanCostService.autoCalc";

    @Test
    public void sendsTheOrgsAndLogsTheAnsweredResult() {
        JSONObject out = SchemeStep.run("sca_plancostcalclog", "PLANCOSTCALC", SchemeStep.answer(SERVICE, "{\"status\": true, \"count\": 3}"));
        assertEquals(Arrays.asList(Arrays.asList(101)), at(out, "calls.0.args"));
        assertEquals("计算成功3条数据。", SchemeStep.detail(out));
        assertEquals("1", text(out, "changes.sca_schemelog.inserted.0.executeresult"));
        // A false status with count 0 still writes a log; only the result changes to 0.
        JSONObject failed = SchemeStep.run("sca_plancostcalclog", "PLANCOSTCALC", SchemeStep.answer(SERVICE, "{\"status\": false, \"count\": 0}"));
        assertEquals("0", text(failed, "changes.sca_schemelog.inserted.0.executeresult"));
    }

    @Test
    public void refusals() {
        assertEquals(Collections.emptyList(), at(SchemeStep.run("sca_plancostcalclog", "PLANCOSTCALC", SchemeStep.NO_ORGS), "calls"));
        assertEquals(Collections.emptyList(), at(SchemeStep.run("sca_plancostcalclog", "IMPORT", s -> { }), "calls"));
    }
}
