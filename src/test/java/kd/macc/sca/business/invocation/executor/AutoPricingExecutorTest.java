/*
 * Drives the auto pricing scheme step through SchemeStep.run with a scripted answer for the
 * pricing service, then reads back the recorded call, the log detail and the log row. The first
 * test checks the argument list sent and how the answered status and count turn into the log's
 * detail and result. The second checks that no service call is recorded when there are no orgs or
 * when the operation number is not the pricing one.
 */
package kd.macc.sca.business.invocation.executor;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/** Auto pricing as a scheme step (purchase, resource outsourcing, outsourcing price lists): the price list, orgs, accounts and user sent. */
public class AutoPricingExecutorTest {
    private static final String SERVICE = "cad.AutoPricingService.execute";

    @Test
    public void sendsThePriceListOrgsAccountsAndExecutorAndLogsTheCount() {
        JSONObject out = SchemeStep.run("cad_resourceout", "PURCHASEPRICING", SchemeStep.answer(SERVICE, "{\"status\": true, \"count\": 7}"));
        // Arguments in order: the business type given to run, the org ids, the cost account ids,
        // the user 11 and a trailing null.
        assertEquals(Arrays.asList("cad_resourceout", Arrays.asList(101), Arrays.asList(201), 11, null), at(out, "calls.0.args"));
        assertEquals("计算成功7条数据。", SchemeStep.detail(out));
        assertEquals("执行采购取价", text(out, "changes.sca_schemelog.inserted.0.entryentity.0.businessname"));
        // A false status puts the answered errMsg into the detail and sets the log result to 0.
        JSONObject failed = SchemeStep.run("cad_purprices", "PURCHASEPRICING", SchemeStep.answer(SERVICE, "{\"status\": false, \"errMsg\": \"no price\"}"));
        assertEquals("no price", SchemeStep.detail(failed));
        assertEquals("0", text(failed, "changes.sca_schemelog.inserted.0.executeresult"));
    }

    @Test
    public void refusals() {
        assertEquals(Collections.emptyList(), at(SchemeStep.run("cad_outsourceprice", "PURCHASEPRICING", SchemeStep.NO_ORGS), "calls"));
        assertEquals(Collections.emptyList(), at(SchemeStep.run("cad_purprices", "IMPORT", s -> { }), "calls"));
    }
}
