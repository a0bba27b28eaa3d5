/*
 * Runs the aca init helper scenario and checks the aca_calcresult bill built from the WIP init,
 * the delete path taken when the call's third argument is true, and the refusal when the cost
 * account has no current period. The entry helper finds the final result row and the detail rows
 * of a built bill by type and sub-material for the assertions.
 */
package kd.macc.sca.common.helper;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** Period-end results (aca_calcresult) of the period before the start period, built from the WIP init (aca_wipcostinit). */
public class AcaInitHelperTest {

    private static final String SCENARIO = "aca-init-period-end-result.json";

    /**
     * Returns the first row of the given type: finalResult rows match on type alone, other types
     * also need submaterial equal to subMaterial, and null is returned when none matches.
     */
    private static JSONObject entry(JSONObject bill, String type, long subMaterial) {
        for (Object o : bill.getJSONArray("entryentity")) {
            JSONObject row = (JSONObject) o;
            // getLongValue reads a missing submaterial as 0, so passing 0 finds a detail row with
            // no sub-material.
            if (type.equals(row.getString("type")) && ("finalResult".equals(type) || row.getLongValue("submaterial") == subMaterial)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void insertBuildsOneStagedBillOfThePreviousPeriodWithResultDetailAndSubDetailRows() {
        JSONObject out = Scenarios.run(SCENARIO);
        JSONArray inserted = (JSONArray) at(out, "changes.aca_calcresult.inserted");
        // Exactly one bill is saved for this data.
        assertEquals(1, inserted.size());
        JSONObject bill = inserted.getJSONObject(0);
        // The bill carries period 201, status A, cost object 601, cost centre 21 and currency 7.
        assertEquals(Arrays.asList(201, "A", 601, 21, 7), Arrays.asList(bill.get("period"), bill.get("billstatus"),
            bill.get("costobject"), bill.get("costcenter"), bill.get("currency")));

        JSONObject result = entry(bill, "finalResult", 0);
        // End quantity 20 and amount 5000, year production 100 for 12000, year completion 80 for
        // 9400, and product material 301.
        assertEquals(Arrays.asList(20, 5000, 100, 12000, 80, 9400, 301), Arrays.asList(result.get("pdendqty"), result.get("pdendamount"),
            result.get("yearpdsumqty"), result.get("yearpdsumamount"), result.get("yearsumcomqty"), result.get("yearsumcomamount"),
            result.get("material")));

        JSONObject material = entry(bill, "detail", 311);
        assertEquals("materialFee", material.getString("feetype"));
        // The material row has end quantity 40 for 4000, year production amount 9000 and year
        // completion amount 7000.
        assertEquals(Arrays.asList(40, 4000, 9000, 7000), Arrays.asList(material.get("pdendqty"), material.get("pdendamount"),
            material.get("yearpdsumamount"), material.get("yearsumcomamount")));
        // Unit cost and unit use are read as text, so 70 and 1.25 are checked in that exact
        // written form.
        assertEquals("70", text(material, "yearsumcomunitcost"));
        assertEquals("1.25", text(material, "yearsumcomuse"));
        // The sub-detail row repeats the material row's amounts 4000, 9000 and 7000 under element
        // 701 and sub-element 711.
        assertEquals(Arrays.asList(701, 711, 4000, 9000, 7000), Arrays.asList(at(material, "subdetail.0.selement"),
            at(material, "subdetail.0.ssubelement"), at(material, "subdetail.0.spdendamt"), at(material, "subdetail.0.spdyearsumamt"),
            at(material, "subdetail.0.spdyearcomamt")));

        // a fee element without its own sub-material amounts takes the element's amounts
        JSONObject fee = entry(bill, "detail", 0);
        assertEquals("mfgFee", fee.getString("feetype"));
        assertEquals(Arrays.asList(0, 1000, 3000, 2400), Arrays.asList(fee.get("pdendqty"), fee.get("pdendamount"),
            fee.get("yearpdsumamount"), fee.get("yearsumcomamount")));
        // The fee row has a quantity of 0 and no unit cost at all.
        assertNull(fee.get("yearsumcomunitcost"));
        // No data set opened by getCostInitInfo may still be open after the run.
        assertEquals(Collections.emptyList(), Scenarios.openDataSets("getCostInitInfo"));
    }

    @Test
    public void clearDeletesOnlyTheAccountsBillsOfThePeriodBeforeTheStartPeriod() {
        // Setting the call's third argument to true makes the helper clear instead of build.
        JSONObject out = Scenarios.run(SCENARIO, s -> s.getJSONObject("call").getJSONArray("args").set(2, true));
        // Only bill 51 is deleted and nothing is inserted.
        assertEquals(Arrays.asList(51), at(out, "changes.aca_calcresult.deleted"));
        assertNull(at(out, "changes.aca_calcresult.inserted"));
    }

    @Test
    public void costAccountWithoutCurrentPeriodSavesNothing() {
        // Removing cal_sysctrlentity leaves the cost account without a current period.
        JSONObject out = Scenarios.run(SCENARIO, s -> s.getJSONObject("data").remove("cal_sysctrlentity"));
        assertTrue(text(out, "error").endsWith("未获取到成本账簿的当前期间，请确认成本账簿是否在存货核算进行初始化。"));
        // The run ends in the period error with no recorded change at all, neither delete nor
        // insert.
        assertEquals(new JSONObject(), at(out, "changes"));
    }
}
