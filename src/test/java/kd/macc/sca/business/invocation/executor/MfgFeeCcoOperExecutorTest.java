/*
 * Runs the in-cost-centre fee allocation import for the eca app. It first deletes the existing
 * bill 601 for the period of org 101 and account 201, then calls the import with a parameter
 * object shaped like the fee allocation's. When the app is sca, no call is made, yet the detail
 * reports 0 and a message with a count of 0 is still sent. Locks are keyed per org and account,
 * and a held lock leaves no call and no message.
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

/** Fee allocation inside cost centres as a scheme step (eca): the period's old bills replaced by the import. */
public class MfgFeeCcoOperExecutorTest {
    /**
     * One existing bill in the same org, account, period and app as the run, which the step
     * deletes.
     */
    private static final String OLD_BILL = "[{\"id\": 601, \"org\": {\"id\": 101}, \"costaccount\": {\"id\": 201}, \"period\": {\"id\": 401}, \"appnum\": \"eca\"}]";

    /**
     * The app is set to eca before the answer and the bill data are added, and the caller's change
     * runs last so it can switch the app back.
     */
    private static JSONObject run(Consumer<JSONObject> change) {
        return SchemeStep.run("cad_mfgfeeallocco", "IMPORT", SchemeStep.app("eca")
            .andThen(SchemeStep.answer("cad.MfgFeeInnerCostcenterAllocService.feeAllocInnerCostcenterImport", "{\"successQty\": 2}"))
            .andThen(s -> s.getJSONObject("data").put("cad_mfgfeeallocco", JSONObject.parseArray(OLD_BILL))).andThen(change));
    }

    @Test
    public void replacesThePeriodsBillsAndLogsAndTellsTheRowsUser() {
        JSONObject out = run(s -> { });
        assertEquals(Arrays.asList(601), at(out, "changes.cad_mfgfeeallocco.deleted"));
        assertEquals(JSONObject.parseObject("{\"appnum\": \"eca\", \"org\": 101, \"costaccount\": 201, \"period\": 401, \"enableFactory\": false}"),
            at(out, "calls.0.args.0"));
        assertEquals("成功引入2条数据。", SchemeStep.detail(out));
        assertEquals("成本中心内分配执行成功，数据2条。", text(out, "records.messages.0.content"));
    }

    @Test
    public void onlyTheServiceAppImports() {
        // With sca the service is not called, but the step still logs and sends a message with a
        // count of 0.
        JSONObject out = run(SchemeStep.app("sca"));
        assertEquals(Collections.emptyList(), at(out, "calls"));
        assertEquals("成功引入0条数据。", SchemeStep.detail(out));
        assertEquals("成本中心内分配执行成功，数据0条。", text(out, "records.messages.0.content"));
    }

    @Test
    public void refusals() {
        assertEquals(Executor.FAIL, SchemeStep.detail(run(SchemeStep.NO_ORGS)));
        assertEquals(Executor.NO_PERM, SchemeStep.detail(run(SchemeStep.NO_PERM)));
        // The key is the class name with org 101 and account 201 run together.
        JSONObject locked = run(SchemeStep.locked("MfgFeeCcoOperExecutor101201"));
        assertEquals(Collections.emptyList(), at(locked, "calls"));
        assertEquals(null, at(locked, "records"));
    }
}
