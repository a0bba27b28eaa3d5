/*
 * Runs the cost-unconfirm scenario and checks that unconfirming reverses what confirming writes:
 * it deletes the bills, folds the shared difference back and returns the statuses. Variants put a
 * voucher number on one stored finish-difference bill, or change the selection, to bring each
 * refusal. The test reuses changed, entry and assertAmount from CostConfirmOpPluginTest.
 */
package kd.macc.sca.opplugin.calc;

import static kd.bos.host.Scenarios.at;
import static kd.macc.sca.opplugin.calc.CostConfirmOpPluginTest.assertAmount;
import static kd.macc.sca.opplugin.calc.CostConfirmOpPluginTest.changed;
import static kd.macc.sca.opplugin.calc.CostConfirmOpPluginTest.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/**
 * Unconfirming the December confirmation (CC-850) first unconfirms January's (CC-860, outside the current
 * period, so only through the cascade), deletes both periods' finish-difference and cost-adjust bills, folds the
 * joint product's 75.01 back onto the main product's 25.01 and returns the statuses to A.
 */
public class CostConfirmUnconfirmOpPluginTest {

    /**
     * Returns the stored row at the given index of one entity under "data", so a test can edit it
     * before the run.
     */
    private static JSONObject bill(JSONObject s, String entity, int index) {
        return s.getJSONObject("data").getJSONArray(entity).getJSONObject(index);
    }

    @Test
    public void unconfirmCascadesToTheNextPeriodDeletesTheBillsAndFoldsTheSharingBack() {
        JSONObject out = Scenarios.run("cost-unconfirm.json");
        assertEquals(Arrays.asList(850), at(out, "view.operationResults.0.successPkIds"));
        // Comparing lists makes the deletion order part of the check; for both bill types the
        // higher id comes first.
        assertEquals(Arrays.asList(881, 880), at(out, "changes.cal_stdcostdiffbill.deleted"));
        assertEquals(Arrays.asList(871, 870), at(out, "changes.sca_finishdiffbill.deleted"));
        assertEquals("A", changed(out, "sca_costconfirm", "updated", 860).getString("bizstatus"));
        assertEquals("A", changed(out, "sca_costconfirm", "updated", 850).getString("bizstatus"));

        JSONObject calcResult = changed(out, "sca_calcresult", "updated", 800);
        // Since 25.01 + 75.01 = 100.02 and 0.75 + 2.25 = 3, the joint product's shares return
        // whole to the main product's type-4 and summary rows, and the joint rows drop to 0.
        assertAmount("100.02", entry(calcResult, 700, "4").get("diff"));
        assertAmount("3", entry(calcResult, 700, "4").get("diffqty"));
        assertAmount("0", entry(calcResult, 701, "4").get("diff"));
        assertAmount("100.02", entry(calcResult, 700, "5").get("diff"));
        assertAmount("0", entry(calcResult, 701, "5").get("diff"));
        // The difference status goes from "1", set on confirm, to "2".
        assertEquals("2", calcResult.getString("diffstatus"));
        assertEquals("A", calcResult.getString("bizstatus"));
        // Calculation result 810 also returns to A.
        assertEquals("A", changed(out, "sca_calcresult", "updated", 810).getString("bizstatus"));

        assertEquals("A", changed(out, "cad_costobject", "updated", 701).getString("bizstatus"));
        assertEquals("A", changed(out, "cad_costobject2account", "updated", 711).getString("bizstatus"));
        assertEquals("A", changed(out, "cad_changerecord", "updated", 720).getString("bizstatus"));
    }

    @Test
    public void aVoucheredFinishDifferenceBillRefuses() {
        // A voucher number on the first stored finish-difference bill is enough to refuse, and
        // nothing is written.
        JSONObject out = Scenarios.run("cost-unconfirm.json", s -> bill(s, "sca_finishdiffbill", 0).put("vouchernum", "V-01"));
        assertEquals(Arrays.asList("成本确认单【CC-850】：完工结算差异单【FD-CC-850】已生成凭证，不能反确认。"),
            at(out, "view.operationResults.0.errors"));
        assertEquals(new JSONObject(), out.getJSONObject("changes"));
    }

    @Test
    public void withoutTheCascadeABillOutsideTheCurrentPeriodIsRefused() {
        // Selecting CC-860 alone bypasses the cascade, so that bill meets the period check by
        // itself and is refused.
        JSONObject out = Scenarios.run("cost-unconfirm.json", s -> s.getJSONObject("form").put("selection", Arrays.asList(860)));
        assertEquals(Arrays.asList("成本确认单【CC-860】：不是核算账簿的当前期间2026-12。"), at(out, "view.operationResults.0.errors"));
        assertEquals(new JSONObject(), out.getJSONObject("changes"));
    }

    @Test
    public void whenTheNextPeriodCannotBeUnconfirmedTheBillIsKept() {
        // A voucher on the second stored finish-difference bill stops the cascade, so the selected
        // bill is refused with the cascade's message.
        JSONObject out = Scenarios.run("cost-unconfirm.json", s -> bill(s, "sca_finishdiffbill", 1).put("vouchernum", "V-02"));
        List<Object> errors = (List<Object>) at(out, "view.operationResults.0.errors");
        assertEquals(Arrays.asList("成本确认单【CC-850】反确认失败。成本核算对象有未来期间的成本确认单需要删除，删除失败。"), errors);
        assertNull(at(out, "changes.sca_costconfirm"));
        assertNull(at(out, "changes.sca_finishdiffbill"));
        // the adjustment was unaudited before the cascade, as its own operation
        assertEquals("A", changed(out, "cal_stdcostdiffbill", "updated", 880).getString("billstatus"));
    }
}
