/*
 * Checks the resource-use import step under business type sca_resourceuse and operation SYSIMPORT,
 * the remote import answering type success with 7 rows. Besides the success path it covers an
 * import that throws, expected to be logged as a failed execution naming the org, and the usual
 * refusals.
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

/** The resource-use import of a scheme step: the org's cost centres, log line and message. */
public class ResourceUseOperExecutorTest {

    private static JSONObject run(Consumer<JSONObject> change) {
        return SchemeStep.run("sca_resourceuse", "SYSIMPORT", SchemeStep.answer("cad.resourceUseService.importResourceUse", "{\"type\": \"success\", \"successQty\": \"7\"}").andThen(change));
    }

    @Test
    public void importsTheOrgsCostCentresAndLogsAndTellsTheOrgsUser() {
        JSONObject out = run(s -> { });
        // Org 101 is the third argument and both cost centres 301 and 302 the fourth, followed by
        // an empty list, the app sca and a null.
        assertEquals(Arrays.asList(null, null, 101, Arrays.asList(301, 302), Collections.emptyList(), "sca", null), at(out, "calls.0.args"));
        assertEquals("成功引入7条数据。", SchemeStep.detail(out));
        assertEquals("资源耗用量归集执行成功，引入数据7条。", text(out, "records.messages.0.content"));
    }

    @Test
    public void aFailedImportIsLoggedAsFailedWithTheOrgsLineAndNoMessage() {
        // The new answer overwrites the default under the same service key; its throw entry makes
        // this run a failing import, as the failed result below shows.
        JSONObject out = run(SchemeStep.answer("cad.resourceUseService.importResourceUse", "{\"throw\": \"down\"}"));
        // An executeresult of 0 marks the whole log as failed.
        assertEquals("0", text(out, "changes.sca_schemelog.inserted.0.executeresult"));
        assertEquals("核算组织【Org One】从内部系统引入失败。", SchemeStep.detail(out));
        // No message is sent after a failed import.
        assertEquals(null, at(out, "records"));
    }

    @Test
    public void refusals() {
        assertEquals(Executor.FAIL, SchemeStep.detail(run(SchemeStep.NO_ORGS)));
        assertEquals(Executor.NO_PERM, SchemeStep.detail(run(SchemeStep.NO_PERM)));
        // The lock key is the executor name followed by org 101.
        JSONObject locked = run(SchemeStep.locked("ResourceUseOperExecutor101"));
        assertEquals(Collections.emptyList(), at(locked, "calls"));
        assertEquals(null, at(locked, "records"));
        assertEquals("成功引入0条数据。", SchemeStep.detail(locked));
        assertEquals(Collections.emptyList(), at(SchemeStep.run("sca_resourceuse", "IMPORT", s -> { }), "changes.sca_schemelog.inserted.0.entryentity"));
    }
}
