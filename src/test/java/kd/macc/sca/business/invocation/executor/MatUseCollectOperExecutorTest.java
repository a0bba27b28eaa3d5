/*
 * Runs the material-use import for the sca and aca apps and checks the eight-argument call: org,
 * cost centres, production orgs, app number and a business type that follows the app. For a
 * multi-factory org, the production orgs are those the user is permitted on. With no such
 * permission, the cost centre list becomes -1 and the production list is empty. A thrown answer or
 * a missing answer marks the org's import as failed and leaves no message. The whole scheme then
 * stays failed even when a later step succeeds.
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

/** The material-use import of a scheme step (sca and aca): cost centres, permitted production orgs, log line and message. */
public class MatUseCollectOperExecutorTest {

    /**
     * The scripted success count of 8 is answered as a string.
     */
    private static JSONObject run(Consumer<JSONObject> change) {
        return SchemeStep.run("sca_matusecollect", "SYSIMPORT", SchemeStep.answer("cad.matUseService.importMatUse", "{\"successQty\": \"8\"}").andThen(change));
    }

    @Test
    public void importsTheOrgsCostCentresAndLogsAndTellsTheOrgsUser() {
        JSONObject out = run(s -> { });
        assertEquals(Arrays.asList(null, null, 101, Arrays.asList(301, 302), Collections.emptyList(), "sca", "sca_matusecollect", null),
            at(out, "calls.0.args"));
        assertEquals("成功引入8条数据。", SchemeStep.detail(out));
        assertEquals("材料耗用归集执行成功，引入数据8条。", text(out, "records.messages.0.content"));
        // Switching the app to aca changes both the app number and the business type that are
        // passed.
        JSONObject aca = SchemeStep.run("aca_matusecollect", "SYSIMPORT", SchemeStep.app("aca"));
        assertEquals(Arrays.asList(null, null, 101, Arrays.asList(301, 302), Collections.emptyList(), "aca", "aca_matusecollect", null),
            at(aca, "calls.0.args"));
    }

    @Test
    public void multiFactoryOrgPassesItsPermittedProductionOrgsAndTheirCostCentres() {
        JSONObject out = run(SchemeStep.MULTI_FACTORY);
        assertEquals(Arrays.asList(null, null, 101, Arrays.asList(301), Arrays.asList(102), "sca", "sca_matusecollect", null),
            at(out, "calls.0.args"));
        // perm_user is replaced with a single row granting user 11 org 101 only, so factory org
        // 102 is not permitted.
        JSONObject noPermOnFactory = run(SchemeStep.MULTI_FACTORY.andThen(s -> s.getJSONObject("data").put("perm_user",
            JSONObject.parseArray("[{\"user\": 11, \"org\": {\"id\": 101}}]"))));
        // With no permitted production org, the cost centres fall back to the single value -1 and
        // the production org list is empty.
        assertEquals(Arrays.asList(null, null, 101, Arrays.asList(-1), Collections.emptyList(), "sca", "sca_matusecollect", null),
            at(noPermOnFactory, "calls.0.args"));
    }

    @Test
    public void aFailedImportIsLoggedAsFailedWithTheOrgsLineAndNoMessage() {
        // A throw answer makes the service call raise, and the step turns that into a failed log
        // instead of ending the run.
        JSONObject out = run(SchemeStep.answer("cad.matUseService.importMatUse", "{\"throw\": \"down\"}"));
        assertEquals("0", text(out, "changes.sca_schemelog.inserted.0.executeresult"));
        assertEquals("核算组织【Org One】从内部系统引入失败。", SchemeStep.detail(out));
        assertEquals(null, at(out, "records"));
        // no answer fails the import too, and a later step that succeeds leaves the scheme failed
        JSONObject two = SchemeStep.run("sca_matusecollect", "SYSIMPORT", s -> SchemeStep.scheme(s).getJSONArray("entryentity")
            .add(JSONObject.parseObject("{\"businesstype\": \"cad_costobject\", \"autoexecoper\": {\"number\": \"SYSIMPORT\"}}")));
        // Index 2 is the cost-object step's line, which comes after the first step's two entries.
        assertEquals("成功引入4条数据。", text(two, "changes.sca_schemelog.inserted.0.entryentity.2.detail"));
        // The scheme result stays 0 because the first step failed, even though the cost-object
        // step reported 4.
        assertEquals("0", text(two, "changes.sca_schemelog.inserted.0.executeresult"));
    }

    @Test
    public void refusals() {
        assertEquals(Executor.FAIL, SchemeStep.detail(run(SchemeStep.NO_ORGS)));
        assertEquals(Executor.NO_PERM, SchemeStep.detail(run(SchemeStep.NO_PERM)));
        // The lock key is the class name followed by org 101.
        JSONObject locked = run(SchemeStep.locked("MatUseCollectOperExecutor101"));
        assertEquals(Collections.emptyList(), at(locked, "calls"));
        assertEquals(null, at(locked, "records"));
        assertEquals("成功引入0条数据。", SchemeStep.detail(locked));
        assertEquals(Collections.emptyList(), at(SchemeStep.run("sca_matusecollect", "IMPORT", s -> { }), "changes.sca_schemelog.inserted.0.entryentity"));
    }
}
