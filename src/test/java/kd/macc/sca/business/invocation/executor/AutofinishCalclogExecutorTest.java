/*
 * Runs the finish calc scheme step over a fixture of one cost object, one completed-output bill
 * that books 5 units on it and one task config, then checks the task record written and the
 * per-account line of the scheme log. The refusal cases cover missing orgs, a lock already held on
 * the account and a scenario with no completed-output bills. When the account is locked or nothing
 * is finished, no task record is written and the account's sub-line reports a success count of 0.
 */
package kd.macc.sca.business.invocation.executor;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.macc.sca.business.invocation.Executor;

/** The auto finish calc of a scheme step: the finish calc task run for each cost account, its count logged per account. */
public class AutofinishCalclogExecutorTest {
    /**
     * All fixture rows belong to org 101, and the bill's single entry points at cost object 801,
     * which links the bill to the cost object.
     */
    private static final String DATA = "{"
        + "\"cad_costobject\": [{\"id\": 801, \"org\": {\"id\": 101}, \"billstatus\": \"C\"}],"
        + "\"cad_factnedoutputbill\": [{\"id\": 811, \"org\": {\"id\": 101}, \"billstatus\": \"C\", \"bookdate\": \"2024-03-10\","
        + "  \"entryentity\": [{\"costobject\": {\"id\": 801}, \"qty\": 5}]}],"
        + "\"sca_taskconfig\": [{\"id\": 9102, \"name\": \"Finish calc\"}]}";

    /**
     * Merges DATA into the scenario's data object before the caller's change runs, so a change can
     * still remove or replace fixture rows, as the nothing-finished case does.
     */
    private static JSONObject run(Consumer<JSONObject> change) {
        return SchemeStep.run("sca_finishcalwizards", "FINISH_CALC",
            ((Consumer<JSONObject>) s -> s.getJSONObject("data").putAll(JSONObject.parseObject(DATA))).andThen(change));
    }

    @Test
    public void runsTheFinishCalcTaskOfEachCostAccountAndLogsItsCount() {
        JSONObject out = run(s -> { });
        // The task record is the sign that the finish calc task ran; the refusal cases check that
        // it is absent.
        assertEquals("4", text(out, "changes.sca_taskrecord.inserted.0.status"));
        assertEquals("2", text(out, "changes.sca_taskrecord.inserted.0.calctype"));
        assertEquals(Executor.SUCCESS, SchemeStep.detail(out));
        assertEquals(JSONObject.parseObject("{\"org\": 101, \"costaccount\": 201, \"successqty\": 1}"), subLine(out));
    }

    @Test
    public void refusals() {
        assertEquals(Executor.FAIL, SchemeStep.detail(run(SchemeStep.NO_ORGS)));
        // The lock key is the prefix followed by the cost account id, here 201, so the task is
        // skipped but the account still gets a log line with a count of zero.
        JSONObject busy = run(SchemeStep.locked("sca_calc_finish_201"));
        assertEquals(null, at(busy, "changes.sca_taskrecord"));
        assertEquals(JSONObject.parseObject("{\"org\": 101, \"costaccount\": 201, \"successqty\": 0}"), subLine(busy));
        JSONObject nothingFinished = run(s -> s.getJSONObject("data").remove("cad_factnedoutputbill"));
        assertEquals(null, at(nothingFinished, "changes.sca_taskrecord"));
        assertEquals(0, at(nothingFinished, "changes.sca_schemelog.inserted.0.entryentity.0.subentryentity.0.successqty"));
    }

    /**
     * Keeps only the org, the cost account and the success count from the first sub-line, so the
     * comparisons ignore any other fields the log line carries.
     */
    private static JSONObject subLine(JSONObject out) {
        JSONObject line = (JSONObject) at(out, "changes.sca_schemelog.inserted.0.entryentity.0.subentryentity.0");
        JSONObject picked = new JSONObject();
        for (String key : new String[]{"org", "costaccount", "successqty"}) {
            picked.put(key, line.get(key));
        }
        return picked;
    }
}
