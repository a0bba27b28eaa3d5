/*
 * Checks the planned-output import step of an auto-exec scheme by running the shared single-step
 * scenario as business type cad_plannedoutputbill with operation SYSIMPORT, the remote import
 * answering a success quantity of 5. Each test reads the recorded remote calls, the inserted
 * scheme log and the sent messages from the run output.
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

/** The planned-output import of a scheme step: the org's production cost centres, log line and message. */
public class PlannedOutputOperExecutorTest {

    /**
     * Every run stubs the remote import first and applies the test's own change after it, so a
     * change can replace that answer, add locks or strip data.
     */
    private static JSONObject run(Consumer<JSONObject> change) {
        return SchemeStep.run("cad_plannedoutputbill", "SYSIMPORT", SchemeStep.answer("cad.plannedOutputService.importPlannedOut", "{\"successQty\": \"5\"}").andThen(change));
    }

    @Test
    public void importsTheOrgsProductionCostCentresAndLogsAndTellsTheOrgsUser() {
        JSONObject out = run(s -> { });
        // Org 101 is the second argument, its single production cost centre list [301] the third
        // and the app sca the sixth; every other slot is expected null.
        assertEquals(Arrays.asList(null, 101, Arrays.asList(301), null, null, "sca", null), at(out, "calls.0.args"));
        assertEquals("成功引入5条数据。", SchemeStep.detail(out));
        assertEquals(Arrays.asList(12), at(out, "records.messages.0.receivers"));
        assertEquals("计划产量归集执行成功，引入数据5条。", text(out, "records.messages.0.content"));
    }

    @Test
    public void refusals() {
        // FAIL is logged when the scheme has no org rows, NO_PERM when no user holds an org
        // permission.
        assertEquals(Executor.FAIL, SchemeStep.detail(run(SchemeStep.NO_ORGS)));
        assertEquals(Executor.NO_PERM, SchemeStep.detail(run(SchemeStep.NO_PERM)));
        // The lock key is the executor name followed by org 101; while it is held the import is
        // skipped, so no call, no message and a count of 0 are expected.
        JSONObject locked = run(SchemeStep.locked("PlannedOutputOperExecutor101"));
        assertEquals(Collections.emptyList(), at(locked, "calls"));
        assertEquals(null, at(locked, "records"));
        assertEquals("成功引入0条数据。", SchemeStep.detail(locked));
        // IMPORT is not the operation this business type answers to here, so the log is saved with
        // no entry lines.
        assertEquals(Collections.emptyList(), at(SchemeStep.run("cad_plannedoutputbill", "IMPORT", s -> { }), "changes.sca_schemelog.inserted.0.entryentity"));
    }
}
