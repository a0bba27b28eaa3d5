/*
 * Runs the fee-collection import per org and cost account and checks the five-argument call. The
 * arguments are the org, the account list, the cost centres with a trailing 0, a map holding the
 * app number and each account's current period, and null. The same step run under aca passes aca
 * in that map. The detail, the log sub-line and the message all carry the count 5, which is
 * answered as a number.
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

/** The fee-collection import of a scheme step (sca, aca, cad): per org and cost account, with its current period. */
public class MfgFeeCollectOperExecutorTest {

    private static JSONObject run(Consumer<JSONObject> change) {
        return SchemeStep.run("sca_mfgfeebill", "SYSIMPORT",
            SchemeStep.answer("cad.MfgfeeBillImportHelper.importMfgFeeBillBySys", "{\"successQty\": 5}").andThen(change));
    }

    @Test
    public void importsEachCostAccountWithItsCurrentPeriodAndTellsTheRowsUser() {
        JSONObject out = run(s -> { });
        // The map keys each period by the account id as a string: account 201 maps to period 401.
        assertEquals(Arrays.asList(101, Arrays.asList(201), Arrays.asList(301, 302, 0), JSONObject.parseObject("{\"appnum\": \"sca\", \"201\": 401}"), null),
            at(out, "calls.0.args"));
        assertEquals("成功引入5条数据。", SchemeStep.detail(out));
        assertEquals(201, at(out, "changes.sca_schemelog.inserted.0.entryentity.0.subentryentity.0.costaccount"));
        assertEquals("制造费用归集执行成功，引入数据5条。", text(out, "records.messages.0.content"));
        assertEquals("aca", at(SchemeStep.run("aca_mfgfeebill", "SYSIMPORT", SchemeStep.app("aca")), "calls.0.args.3.appnum"));
    }

    @Test
    public void refusals() {
        assertEquals(Executor.FAIL, SchemeStep.detail(run(SchemeStep.NO_ORGS)));
        assertEquals(Executor.NO_PERM, SchemeStep.detail(run(SchemeStep.NO_PERM)));
        // The key is the class name with org 101 and account 201: MfgFeeCollectOperExecutor101201.
        JSONObject locked = run(SchemeStep.locked("MfgFeeCollectOperExecutor101201"));
        assertEquals(Collections.emptyList(), at(locked, "calls"));
        assertEquals(null, at(locked, "records"));
        assertEquals("成功引入0条数据。", SchemeStep.detail(locked));
        // cad_mfgfeebill with IMPORT is not a matching operation, so no entry is logged.
        assertEquals(Collections.emptyList(), at(SchemeStep.run("cad_mfgfeebill", "IMPORT", s -> { }), "changes.sca_schemelog.inserted.0.entryentity"));
    }
}
