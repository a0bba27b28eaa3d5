/*
 * Runs fee allocation per org and cost account and checks the call. The call passes a parameter
 * object with the app number, org, account, period and multi-factory flag, followed by the cost
 * centre and production org lists. A multi-factory org sets enableFactory to true and narrows the
 * lists to cost centre 301 and production org 102. The detail and the message use allocation
 * wording rather than import wording, including in the zero-count lock case.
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

/** The fee allocation of a scheme step: per org and cost account, with the period, cost centres and permitted production orgs. */
public class MfgFeeAllocExecutorTest {

    private static JSONObject run(Consumer<JSONObject> change) {
        return SchemeStep.run("sca_mfgfeealloc", "ALLOC",
            SchemeStep.answer("cad.mfgFeeAllocService.allocMfgFee", "{\"successQty\": \"3\"}").andThen(change));
    }

    @Test
    public void allocatesEachCostAccountAndLogsAndTellsTheRowsUser() {
        JSONObject out = run(s -> { });
        // For an org without factories, enableFactory is false and the production org list is
        // empty.
        assertEquals(Arrays.asList(JSONObject.parseObject("{\"appnum\": \"sca\", \"org\": 101, \"costaccount\": 201, \"period\": 401, \"enableFactory\": false}"),
            Arrays.asList(301, 302), Collections.emptyList()), at(out, "calls.0.args"));
        assertEquals("成功分配3条数据。", SchemeStep.detail(out));
        assertEquals("制造费用分配执行成功，分配数据3条。", text(out, "records.messages.0.content"));
    }

    @Test
    public void multiFactoryOrgPassesItsPermittedProductionOrgsAndTheirCostCentres() {
        JSONObject out = run(SchemeStep.MULTI_FACTORY);
        assertEquals(true, at(out, "calls.0.args.0.enableFactory"));
        // Elements 1 and 2 of the arguments are the cost centre list and the production org list.
        assertEquals(Arrays.asList(Arrays.asList(301), Arrays.asList(102)), ((java.util.List<?>) at(out, "calls.0.args")).subList(1, 3));
    }

    @Test
    public void refusals() {
        assertEquals(Executor.FAIL, SchemeStep.detail(run(SchemeStep.NO_ORGS)));
        assertEquals(Executor.NO_PERM, SchemeStep.detail(run(SchemeStep.NO_PERM)));
        // The key is the class name with org 101 and account 201: MfgFeeAllocExecutor101201.
        JSONObject locked = run(SchemeStep.locked("MfgFeeAllocExecutor101201"));
        assertEquals(Collections.emptyList(), at(locked, "calls"));
        assertEquals(null, at(locked, "records"));
        assertEquals("成功分配0条数据。", SchemeStep.detail(locked));
        // IMPORT does not match the ALLOC step, so the log gets no entries.
        assertEquals(Collections.emptyList(), at(SchemeStep.run("sca_mfgfeealloc", "IMPORT", s -> { }), "changes.sca_schemelog.inserted.0.entryentity"));
    }
}
