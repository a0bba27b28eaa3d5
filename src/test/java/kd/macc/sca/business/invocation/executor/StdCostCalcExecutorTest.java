/*
 * Checks the standard cost calc step: the remote doCalc answers with calc log ids 701 and 702, and
 * the data holds those two logs for org 101 with statuses 02 and 03. Only the succeeded log of
 * each org row is expected in the sub-entry count and the detail line, and a thrown error becomes
 * the detail text.
 */
package kd.macc.sca.business.invocation.executor;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.macc.sca.business.invocation.Executor;

/** The standard cost calc of a scheme step: the orgs sent, and the calc logs that succeeded counted per org row. */
public class StdCostCalcExecutorTest {
    /**
     * Two logs of the same org 101 with different statuses; the expected count of 1 shows that
     * just one of these statuses counts as success.
     */
    private static final String LOGS = "[{\"id\": 701, \"org\": {\"id\": 101}, \"status\": \"02\"}, {\"id\": 702, \"org\": {\"id\": 101}, \"status\": \"03\"}]";

    private static JSONObject run(Consumer<JSONObject> change) {
        // The logs are stored after the answer so every run sees them, and the caller's change
        // still comes last.
        return SchemeStep.run("sca_salorderstdcalclog_CALC", "STDCOSTCALC", SchemeStep.answer("cad.StdCostService.doCalc", "[701, 702]")
            .andThen(s -> s.getJSONObject("data").put("sca_salorderstdcalclog", JSONObject.parseArray(LOGS))).andThen(change));
    }

    @Test
    public void countsTheSucceededCalcLogsOfEachOrg() {
        JSONObject out = run(s -> { });
        // The orgs go as one list, here [101], with a null second argument.
        assertEquals(Arrays.asList(Arrays.asList(101), null), at(out, "calls.0.args"));
        assertEquals("计算成功1条数据。", SchemeStep.detail(out));
        // The row id is generated, so it is dropped before comparing; costcenter is expected as 0
        // with cost account 201 and a count of 1.
        assertEquals(JSONObject.parseObject("{\"org\": 101, \"costcenter\": 0, \"costaccount\": 201, \"successqty\": 1}"),
            withoutId(at(out, "changes.sca_schemelog.inserted.0.entryentity.0.subentryentity.0")));
    }

    @Test
    public void aFailedCalcIsLoggedAsFailedWithItsError() {
        JSONObject out = run(SchemeStep.answer("cad.StdCostService.doCalc", "{\"throw\": \"calc down\"}"));
        assertEquals("0", text(out, "changes.sca_schemelog.inserted.0.executeresult"));
        // The exception message itself becomes the step's detail line.
        assertEquals("calc down", SchemeStep.detail(out));
    }

    @Test
    public void refusals() {
        assertEquals(Executor.FAIL, SchemeStep.detail(run(SchemeStep.NO_ORGS)));
        // STDCOSTUPDATE under the calc business type makes no call and saves a log with no entry
        // lines.
        JSONObject wrongOper = SchemeStep.run("sca_salorderstdcalclog_CALC", "STDCOSTUPDATE", s -> { });
        assertEquals(Collections.emptyList(), at(wrongOper, "calls"));
        assertEquals(Collections.emptyList(), at(wrongOper, "changes.sca_schemelog.inserted.0.entryentity"));
    }

    /**
     * Removes id from the row in place and returns the same object.
     */
    private static Object withoutId(Object row) {
        ((JSONObject) row).remove("id");
        return row;
    }
}
