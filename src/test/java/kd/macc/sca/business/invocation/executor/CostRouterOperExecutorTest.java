/*
 * Runs the route sync step with a scripted answer of qty 3 and checks the per-org call, the detail
 * carrying that count and the org on the log's sub-line. The refusal cases cover no orgs, no
 * permission, a held per-org lock that skips the call and logs a count of 0, and the COSTBOM
 * operation number, which leaves the log with no entries.
 */
package kd.macc.sca.business.invocation.executor;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.macc.sca.business.invocation.Executor;

/** The route sync of a scheme step, per org. */
public class CostRouterOperExecutorTest {

    /**
     * The answer is registered first so that the caller's change can override it.
     */
    private static JSONObject run(Consumer<JSONObject> change) {
        return SchemeStep.run("cad_router", "ROUTER",
            SchemeStep.answer("cad.CadBomRouteSyncService.doSyncRoute", "{\"qty\": \"3\"}").andThen(change));
    }

    @Test
    public void syncsEachOrgAndLogsTheCount() {
        JSONObject out = run(s -> { });
        assertEquals("doSyncRoute", at(out, "calls.0.method"));
        // Like the BOM sync, the call takes the org id followed by two nulls.
        assertEquals(Arrays.asList(101, null, null), at(out, "calls.0.args"));
        assertEquals("成功引入3条数据。", SchemeStep.detail(out));
        assertEquals(101, at(out, "changes.sca_schemelog.inserted.0.entryentity.0.subentryentity.0.org"));
    }

    @Test
    public void refusals() {
        assertEquals(Executor.FAIL, SchemeStep.detail(run(SchemeStep.NO_ORGS)));
        assertEquals(Executor.NO_PERM, SchemeStep.detail(run(SchemeStep.NO_PERM)));
        // The lock key is the class name followed by the org id: CostRouterOperExecutor plus 101.
        JSONObject locked = run(SchemeStep.locked("CostRouterOperExecutor101"));
        assertEquals(Collections.emptyList(), at(locked, "calls"));
        assertEquals("成功引入0条数据。", SchemeStep.detail(locked));
        assertEquals(Collections.emptyList(), at(SchemeStep.run("cad_router", "COSTBOM", s -> { }), "changes.sca_schemelog.inserted.0.entryentity"));
    }
}
