/*
 * Runs the cost-confirm scenario through Scenarios and checks the returned JSON for the difference
 * sharing written to sca_calcresult, the finish-difference and cost-adjust bills it inserts, and
 * the status moves. Three variants edit the scenario before the run: one forces a refusal, one
 * skips the sharing and one fails the period check. Output is read under "changes.<entity>.<kind>"
 * and "view.operationResults.0". The helpers changed, entry and assertAmount are also imported by
 * the unconfirm test, so both tests depend on their behaviour.
 */
package kd.macc.sca.opplugin.calc;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/**
 * Confirming a cost shares the main product's difference with the joint product (finished quantity x weight
 * 100x1 : 100x3, so 25.005 and 75.015, rounded to 25.01 and 75.02, the 0.01 excess taken off the larger row), builds
 * the finish-difference and cost-adjust bills, and moves the statuses to B.
 */
public class CostConfirmOpPluginTest {

    /**
     * Finds the row with the given id among one entity's changed rows of one kind (inserted,
     * updated or deleted). When no row matches, it fails with the entity, id and kind.
     */
    static JSONObject changed(JSONObject out, String entity, String kind, long id) {
        for (Object row : (JSONArray) at(out, "changes." + entity + "." + kind)) {
            if (((JSONObject) row).getLongValue("id") == id) {
                return (JSONObject) row;
            }
        }
        throw new AssertionError(entity + " " + id + " not " + kind);
    }

    /** The entry row of a product (obj) and row type (caltype). */
    static JSONObject entry(JSONObject bill, long obj, String calType) {
        // Returns the first matching row. A null calType matches any row type, which is how the
        // finish-difference bill's rows are found by product alone.
        for (Object row : bill.getJSONArray("entryentity")) {
            JSONObject r = (JSONObject) row;
            if (r.getLongValue("obj") == obj && (calType == null || calType.equals(r.getString("caltype")))) {
                return r;
            }
        }
        throw new AssertionError("no row of " + obj);
    }

    static void assertAmount(String expected, Object actual) {
        // Compares with BigDecimal.compareTo, so scale is ignored and "25.01" passes against
        // 25.010. String.valueOf lets the actual value be a number or a string, and both values
        // appear in the failure message.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))));
    }

    @Test
    public void differenceIsSharedToTheJointProductAndBillsAndStatusesFollow() {
        JSONObject out = Scenarios.run("cost-confirm.json");
        assertEquals(Arrays.asList(850), at(out, "view.operationResults.0.successPkIds"));

        JSONObject calcResult = changed(out, "sca_calcresult", "updated", 800);
        assertEquals("1", calcResult.getString("diffstatus"));
        assertEquals("B", calcResult.getString("bizstatus"));
        // The difference quantity is shared 1:3 like the amount: 3 splits into 0.75 here and 2.25
        // on the joint row.
        assertAmount("25.01", entry(calcResult, 700, "4").get("diff"));
        assertAmount("0.75", entry(calcResult, 700, "4").get("diffqty"));
        // The joint product's type-4 row carries product type A and sub-element 910.
        JSONObject jointRow = entry(calcResult, 701, "4");
        assertEquals("A", jointRow.getString("producttype"));
        assertEquals(910, jointRow.getIntValue("subelement"));
        // 25.01 + 75.01 = 100.02, so the sharing keeps the original total.
        assertAmount("75.01", jointRow.get("diff"));
        assertAmount("2.25", jointRow.get("diffqty"));
        // summary rows carry the sum of their product's rows
        assertAmount("25.01", entry(calcResult, 700, "5").get("diff"));
        assertAmount("75.01", entry(calcResult, 701, "5").get("diff"));

        // The finish-difference bill's number is built from the confirmation's number, and its
        // source is bill 850.
        JSONObject finishDiff = (JSONObject) at(out, "changes.sca_finishdiffbill.inserted.0");
        assertEquals("FD-CC-850", finishDiff.getString("billno"));
        assertEquals(850, finishDiff.getIntValue("srcbill"));
        assertAmount("25.01", entry(finishDiff, 700, null).get("diff"));
        assertAmount("75.01", entry(finishDiff, 701, null).get("diff"));

        // The cost-adjust bill is inserted already in status C. Its row 1 carries the joint
        // product's amount and the finish-difference bill's number.
        JSONObject adjust = (JSONObject) at(out, "changes.cal_stdcostdiffbill.inserted.0");
        assertEquals("C", adjust.getString("billstatus"));
        assertEquals("FD-CC-850", text(adjust, "entryentity.1.srcbillnum"));
        assertEquals(961, at(adjust, "entryentity.1.material"));
        assertAmount("75.01", at(adjust, "entryentity.1.adjustamt"));

        assertEquals("B", changed(out, "sca_costconfirm", "updated", 850).getString("bizstatus"));
        assertEquals("B", changed(out, "cad_costobject", "updated", 701).getString("bizstatus"));
        assertEquals("B", changed(out, "cad_costobject2account", "updated", 711).getString("bizstatus"));
        assertEquals("B", changed(out, "cad_changerecord", "updated", 720).getString("bizstatus"));
    }

    @Test
    public void aZeroWeightSumRefusesAndRollsBack() {
        // With every weight at 0 the weight sum is zero, so no share can be computed.
        JSONObject out = Scenarios.run("cost-confirm.json", s -> {
            for (Object row : s.getJSONObject("data").getJSONArray("sca_calcresult").getJSONObject(0).getJSONArray("entryentity")) {
                ((JSONObject) row).put("weight", 0);
            }
        });
        assertTrue(text(out, "error").contains("主联产品完工比例分配失败"));
        assertTrue(text(out, "error").contains("成本对象【Main product】，子要素【Material】"));
        // An empty changes object shows that nothing was written, not even the status moves.
        assertEquals(new JSONObject(), out.getJSONObject("changes"));
    }

    @Test
    public void withoutAFinishedJointProductTheMainProductKeepsTheWholeDifference() {
        // Setting row 2's finished quantity to 0 leaves the joint product nothing to take.
        JSONObject out = Scenarios.run("cost-confirm.json",
            s -> s.getJSONObject("data").getJSONArray("sca_calcresult").getJSONObject(0).getJSONArray("entryentity")
                .getJSONObject(2).put("pdcompqty", 0));
        JSONObject calcResult = changed(out, "sca_calcresult", "updated", 800);
        // The result keeps three rows, so no joint-product row is added, and the finish-difference
        // bill gets one row.
        assertEquals(3, calcResult.getJSONArray("entryentity").size());
        assertAmount("100.02", entry(calcResult, 700, "4").get("diff"));
        assertEquals(1, ((JSONArray) at(out, "changes.sca_finishdiffbill.inserted.0.entryentity")).size());
    }

    @Test
    public void aBillOutsideTheCurrentPeriodIsRefused() {
        // Moving the cost account's current period away from the confirmation's period makes the
        // bill fail the period check.
        JSONObject out = Scenarios.run("cost-confirm.json", s -> s.getJSONObject("data").getJSONArray("cal_sysctrlentity")
            .getJSONObject(0).getJSONArray("entry").getJSONObject(0).put("currentperiod", 502));
        assertEquals(Arrays.asList("成本确认单【CC-850】：不是核算账簿的当前期间2027-01。"), at(out, "view.operationResults.0.errors"));
        assertNull(at(out, "changes.sca_costconfirm"));
        assertNull(at(out, "changes.sca_finishdiffbill"));
    }
}
