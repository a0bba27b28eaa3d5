/*
 * Checks the work-hour fee import step in the eca app, answered with 9 imported rows, covering
 * success, a failing import and the refusals.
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

/** The work-hour fee import of a scheme step (eca): per org and cost account, with the period and production cost centres. */
public class WorkFeeOperExecutorTest {

    /**
     * SchemeStep.app switches both the call and the scheme to eca before the service answer is
     * added.
     */
    private static JSONObject run(Consumer<JSONObject> change) {
        return SchemeStep.run("eca_workhoursfee", "IMPORT", SchemeStep.app("eca")
            .andThen(SchemeStep.answer("eca.WorkHoursFeeService.importWorkHoursFee", "{\"successQty\": \"9\"}")).andThen(change));
    }

    @Test
    public void importsEachCostAccountAndLogsAndTellsTheRowsUser() {
        JSONObject out = run(s -> { });
        // Org 101, cost account 201, 401, the production cost centre list [301], the app eca and a
        // null, in that order.
        assertEquals(Arrays.asList(101, 201, 401, Arrays.asList(301), "eca", null), at(out, "calls.0.args"));
        assertEquals("成功引入9条数据。", SchemeStep.detail(out));
        assertEquals("工时费用归集执行成功，数据9条。", text(out, "records.messages.0.content"));
    }

    @Test
    public void aFailingImportEndsTheStepWithTheOrgsLine() {
        // Removing all services leaves the remote call unanswered, which the step is expected to
        // log as the org's failed import.
        JSONObject out = run(s -> s.remove("services"));
        assertEquals("核算组织【Org One】引入数据失败。", SchemeStep.detail(out));
        // Exactly one entry line is saved: the failure line without a success line beside it.
        assertEquals(1, ((java.util.List<?>) at(out, "changes.sca_schemelog.inserted.0.entryentity")).size());
    }

    @Test
    public void refusals() {
        assertEquals(Executor.FAIL, SchemeStep.detail(run(SchemeStep.NO_ORGS)));
        assertEquals(Executor.NO_PERM, SchemeStep.detail(run(SchemeStep.NO_PERM)));
        // Lock key: executor name, org 101 and cost account 201.
        JSONObject locked = run(SchemeStep.locked("WorkFeeOperExecutor101201"));
        assertEquals(Collections.emptyList(), at(locked, "calls"));
        assertEquals(null, at(locked, "records"));
        assertEquals("成功引入0条数据。", SchemeStep.detail(locked));
    }
}
