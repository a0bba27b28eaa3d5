/*
 * Checks the real-time calc step in the aca app: SchemeStep.app sets both the call's app argument
 * and the scheme's appnum to aca, and the remote calc answers with a JSON string holding
 * successSize 3.
 */
package kd.macc.sca.business.invocation.executor;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The real-time calc of a scheme step (aca): one call per org row, under the cost account's mutex. */
public class RealTimeCalcExecutorTest {

    /**
     * The answer is encoded twice, so parsing it once yields a string rather than an object.
     */
    private static JSONObject run(Consumer<JSONObject> change) {
        return SchemeStep.run("aca_realtimecalclog", "REALTIMECALC", SchemeStep.app("aca")
            .andThen(SchemeStep.answer("aca.RealTimeCalcService.actRealTimeCalc", "\"{\\\"successSize\\\": 3}\"")).andThen(change));
    }

    @Test
    public void calculatesEachRowAndLogsTheCount() {
        JSONObject out = run(s -> { });
        // The single argument is a JSON string, compared after parsing so key order does not
        // matter; type is expected as the string 0.
        assertEquals(JSON.parseObject("{\"orgId\": 101, \"costAccountId\": 201, \"type\": \"0\"}"), JSON.parseObject((String) at(out, "calls.0.args.0")));
        assertEquals("计算成功3个成本核算对象。", SchemeStep.detail(out));
        assertEquals(3, at(out, "changes.sca_schemelog.inserted.0.entryentity.0.subentryentity.0.successqty"));
    }

    @Test
    public void refusals() {
        // The lock key is REALTIME_CALCULATE_ plus cost account 201; while held no call is made
        // and 0 is logged.
        JSONObject busy = run(SchemeStep.locked("REALTIME_CALCULATE_201"));
        assertEquals(Collections.emptyList(), at(busy, "calls"));
        assertEquals("计算成功0个成本核算对象。", SchemeStep.detail(busy));
        // With no org rows this step saves its log with no entry lines instead of a FAIL line.
        assertEquals(Collections.emptyList(), at(run(SchemeStep.NO_ORGS), "changes.sca_schemelog.inserted.0.entryentity"));
        assertEquals(Collections.emptyList(), at(SchemeStep.run("aca_realtimecalclog", "IMPORT", s -> { }), "calls"));
    }
}
