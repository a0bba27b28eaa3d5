/*
 * Runs the cost-object import step with a scripted success count of 4 and checks the call, the log
 * and the message sent. The arguments carry the org and its cost centres. For a multi-factory org
 * they also carry the production orgs that its cost objects point to through manuorg. The count
 * then appears in the detail, in the sub-line's successqty as a number and in the message to
 * receiver 12.
 */
package kd.macc.sca.business.invocation.executor;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.macc.sca.business.invocation.Executor;

/** The cost-object import of a scheme step, per org, with its log line and message. */
public class CostObjectOperExecutorTest {
    private static final String ANSWER = "cad.costObjectService.importCostObject";

    /**
     * The success count is answered as the string "4", while the log sub-line is expected to hold
     * the number 4.
     */
    private static JSONObject run(java.util.function.Consumer<JSONObject> change) {
        return SchemeStep.run("cad_costobject", "SYSIMPORT", SchemeStep.answer(ANSWER, "{\"successQty\": \"4\"}").andThen(change));
    }

    @Test
    public void importsTheOrgsCostCentresAndLogsAndTellsTheOrgsUser() {
        JSONObject out = run(s -> { });
        // Seven arguments: two nulls, org 101, its cost centres 301 and 302, null production orgs,
        // the app number sca and a trailing null.
        assertEquals(Arrays.asList(null, null, 101, Arrays.asList(301, 302), null, "sca", null), at(out, "calls.0.args"));
        assertEquals("成功引入4条数据。", SchemeStep.detail(out));
        assertEquals("1", text(out, "changes.sca_schemelog.inserted.0.executeresult"));
        assertEquals(4, at(out, "changes.sca_schemelog.inserted.0.entryentity.0.subentryentity.0.successqty"));
        assertEquals(Arrays.asList(12), at(out, "records.messages.0.receivers"));
        assertEquals("成本核算对象归集执行成功，引入数据4条。", text(out, "records.messages.0.content"));
    }

    @Test
    public void multiFactoryOrgPassesTheCostCentresOfTheProductionOrgsItsCostObjectsUse() {
        // MULTI_FACTORY is applied first, then the cost object list is replaced by one row whose
        // manuorg 102 becomes the production org argument, and the cost centre list is expected to
        // be only 301.
        JSONObject out = run(SchemeStep.MULTI_FACTORY.andThen(s -> s.getJSONObject("data").put("cad_costobject",
            JSONObject.parseArray("[{\"id\": 801, \"org\": {\"id\": 101}, \"manuorg\": {\"id\": 102}, \"appnum\": \"sca\"}]"))));
        assertEquals(Arrays.asList(null, null, 101, Arrays.asList(301), Arrays.asList(102), "sca", null), at(out, "calls.0.args"));
    }

    @Test
    public void refusals() {
        assertEquals(Executor.FAIL, SchemeStep.detail(run(SchemeStep.NO_ORGS)));
        assertEquals(Executor.NO_PERM, SchemeStep.detail(run(SchemeStep.NO_PERM)));
        JSONObject locked = run(SchemeStep.locked("CostObjectOperExecutor101"));
        assertEquals(Collections.emptyList(), at(locked, "calls"));
        assertEquals("成功引入0条数据。", SchemeStep.detail(locked));
        // IMPORT is not this step's operation number, so neither a call nor a log entry is made.
        JSONObject wrongOper = SchemeStep.run("cad_costobject", "IMPORT", s -> { });
        assertEquals(Collections.emptyList(), at(wrongOper, "calls"));
        assertEquals(Collections.emptyList(), at(wrongOper, "changes.sca_schemelog.inserted.0.entryentity"));
    }
}
