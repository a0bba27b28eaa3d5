/*
 * Checks the purchase price difference import step, run as business type sca_purchpricediff with
 * operation IMPORT and a remote answer of 2 imported rows, reading the call arguments, the step's
 * log line and the message text.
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

/** The purchase price difference import of a scheme step: per org and cost account, with the current period. */
public class PurchPriceOperExecutorTest {

    private static JSONObject run(Consumer<JSONObject> change) {
        return SchemeStep.run("sca_purchpricediff", "IMPORT",
            SchemeStep.answer("cad.purchPriceDiffService.importPurchPriceDiff", "{\"successQty\": \"2\"}").andThen(change));
    }

    @Test
    public void importsEachCostAccountAndLogsAndTellsTheRowsUser() {
        JSONObject out = run(s -> { });
        // Org 101 and cost account 201 lead the arguments, followed by 401 and the app sca.
        assertEquals(Arrays.asList(101, 201, 401, "sca"), at(out, "calls.0.args"));
        assertEquals("成功引入2条数据。", SchemeStep.detail(out));
        assertEquals("采购价差归集执行成功，引入数据2条。", text(out, "records.messages.0.content"));
    }

    @Test
    public void refusals() {
        // No org rows log FAIL; no permissions log NO_PERM.
        assertEquals(Executor.FAIL, SchemeStep.detail(run(SchemeStep.NO_ORGS)));
        assertEquals(Executor.NO_PERM, SchemeStep.detail(run(SchemeStep.NO_PERM)));
        // This lock key joins the executor name with both org 101 and cost account 201, one lock
        // per org and account pair.
        JSONObject locked = run(SchemeStep.locked("PurchPriceOperExecutor101201"));
        assertEquals(Collections.emptyList(), at(locked, "calls"));
        assertEquals(null, at(locked, "records"));
        assertEquals("成功引入0条数据。", SchemeStep.detail(locked));
        // ALLOC is not answered by this business type, so the log is saved with no entry lines.
        assertEquals(Collections.emptyList(), at(SchemeStep.run("sca_purchpricediff", "ALLOC", s -> { }), "changes.sca_schemelog.inserted.0.entryentity"));
    }
}
