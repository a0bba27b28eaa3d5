/*
 * Runs the material allocation import per org and cost account. Each call sends the org, the
 * account, the current period, the cost centres, an empty production org list, the app number and
 * the business type. When the scheme row names no cost account, the step falls back to the org's
 * started accounts and drops any that have no current period, which in this scenario leaves one
 * call, for account 201. Locks are keyed per org and account.
 */
package kd.macc.sca.business.invocation.executor;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.macc.sca.business.invocation.Executor;

/** The material allocation import of a scheme step (sca, aca): per org and cost account, with the current period. */
public class MatAllocOperExecutorTest {

    private static JSONObject run(Consumer<JSONObject> change) {
        return SchemeStep.run("sca_matalloc", "IMPORT",
            SchemeStep.answer("cad.matAllocService.importMatAlloc", "{\"successQty\": \"3\"}").andThen(change));
    }

    @Test
    public void importsEachCostAccountWithItsPeriodAndTellsTheRowsUser() {
        JSONObject out = run(s -> { });
        // Period 401 is the current period the scenario gives account 201, and the business type
        // passed is the one given to run.
        assertEquals(Arrays.asList(101, 201, 401, Arrays.asList(301, 302), Collections.emptyList(), "sca", "sca_matalloc"), at(out, "calls.0.args"));
        assertEquals("成功引入3条数据。", SchemeStep.detail(out));
        assertEquals(201, at(out, "changes.sca_schemelog.inserted.0.entryentity.0.subentryentity.0.costaccount"));
        assertEquals("材料耗用分配执行成功，引入数据3条。", text(out, "records.messages.0.content"));
    }

    @Test
    public void aRowWithoutCostAccountTakesTheOrgsStartedAccountsAndSkipsThoseWithoutCurrentPeriod() {
        // Removing costaccount from the first org row switches the step to the fallback account
        // lookup.
        JSONObject out = run(s -> SchemeStep.scheme(s).getJSONArray("orgentry").getJSONObject(0).remove("costaccount"));
        assertEquals(1, ((List<?>) at(out, "calls")).size());
        // The one remaining call is for account 201, so any other started account lacked a current
        // period.
        assertEquals(201, at(out, "calls.0.args.1"));
    }

    @Test
    public void refusals() {
        assertEquals(Executor.FAIL, SchemeStep.detail(run(SchemeStep.NO_ORGS)));
        assertEquals(Executor.NO_PERM, SchemeStep.detail(run(SchemeStep.NO_PERM)));
        // The key is the class name with org 101 and account 201 run together:
        // MatAllocOperExecutor101201.
        JSONObject locked = run(SchemeStep.locked("MatAllocOperExecutor101201"));
        assertEquals(Collections.emptyList(), at(locked, "calls"));
        assertEquals(null, at(locked, "records"));
        assertEquals("成功引入0条数据。", SchemeStep.detail(locked));
        // aca_matalloc with ALLOC is not a matching operation, so no log entry is written.
        assertEquals(Collections.emptyList(), at(SchemeStep.run("aca_matalloc", "ALLOC", s -> { }), "changes.sca_schemelog.inserted.0.entryentity"));
    }
}
