/*
 * Runs the all-item report scenario over sca_calcresult and checks, in order, the rows returned
 * under "report" for each filter setting. rows flattens each row into a
 * period/centre/object/sub-element label plus its current amount, so a whole layout compares as
 * one list. filter edits the report's filter. useGroupStandardService stubs the group service so
 * material-group filtering has a standard to use.
 */
package kd.macc.sca.report.calc;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The all-item report of sca_calcresult, its subtotals per cost object, cost centre and period, and its grand total. */
public class CalcAllItemQueryPluginTest {

    private static final String SCENARIO = "calc-all-item-report.json";

    private static JSONObject filter(JSONObject scenario) {
        return scenario.getJSONObject("report").getJSONObject("filter");
    }

    /** Each row as "period|cost centre|cost object|sub-element: current amount". */
    private static List<String> rows(JSONObject out) {
        List<String> rows = new ArrayList<>();
        for (Object o : (JSONArray) at(out, "report")) {
            JSONObject r = (JSONObject) o;
            rows.add(r.getString("entryperiod") + "|" + r.getString("entrycostcentername") + "|" + r.getString("entrycostobjectname")
                + "|" + r.getString("subelement") + ": " + r.getBigDecimal("pdcurramount").toPlainString());
        }
        return rows;
    }

    private static void useGroupStandardService(JSONObject s) {
        // The service map answers getGroupByOrgs with a filter on property standard equal to 550.
        s.put("services", JSONObject.parseObject(
            "{\"bd.IMasterDataStandardService.getGroupByOrgs\": {\"property\": \"standard\", \"cp\": \"=\", \"value\": 550}}"));
    }

    @Test
    public void subElementAmountsRollUpToCostObjectCostCentrePeriodAndGrandTotals() {
        JSONObject out = Scenarios.run(SCENARIO);
        // Each cost object's subtotal comes before its sub-element rows, followed by the centre
        // subtotal, the period subtotal and the grand total. The amounts add up as 3050 + 1000 =
        // 4050 and 2000 + 500 = 2500, and 4050 + 2500 = 6550.
        assertEquals(Arrays.asList(
            "2024-02|CC-A|CO-1|小计: 4050",
            "2024-02|CC-A|CO-1|Direct material: 3050",
            "2024-02|CC-A|CO-1|Direct labour: 1000",
            "2024-02|CC-A小计||: 4050",
            "2024-02|CC-B|CO-2|小计: 2500",
            "2024-02|CC-B|CO-2|Direct material: 2000",
            "2024-02|CC-B|CO-2|Direct labour: 500",
            "2024-02|CC-B小计||: 2500",
            "2024-02小计|||: 6550",
            "合计|||: 6550"), rows(out));
        // quantities stay the product's own; the update difference (difftype 3) joins onto its row and the subtotals
        assertEquals(10, at(out, "report.0.pdstartqty"));
        // The difference of 50 sits on the material row (1), its cost object's subtotal (0) and
        // the grand total (9), but not on the labour row (2).
        assertEquals(50, at(out, "report.0.curupdatediff"));
        assertEquals(50, at(out, "report.1.curupdatediff"));
        assertNull(at(out, "report.2.curupdatediff"));
        assertEquals(50, at(out, "report.9.curupdatediff"));
        assertEquals(new BigDecimal("6200"), new BigDecimal(text(out, "report.9.pdcompanount")));
        // material rows take the material's group under the standard, other rows the product's
        assertEquals(503, at(out, "report.1.materialgroup"));
        assertEquals(501, at(out, "report.2.materialgroup"));
        // summary mode: no material columns, unit 9 on element rows, the product's unit on the cost object's row
        assertEquals(0, at(out, "report.1.material"));
        assertEquals(9, at(out, "report.1.unit"));
        assertEquals(401, at(out, "report.0.unit"));
    }

    @Test
    public void detailModeKeepsMaterialsWithTheirUnitsAndJoinsTheDifferenceByMaterial() {
        JSONObject out = Scenarios.run(SCENARIO, s -> filter(s).put("isshowdetail", true));
        // Detail mode shows material 311 with its unit 402 in place of 0 and 9. The difference
        // still lands on row 1 and its subtotal, and the grand total is unchanged.
        assertEquals(311, at(out, "report.1.material"));
        assertEquals(402, at(out, "report.1.unit"));
        assertEquals(50, at(out, "report.1.curupdatediff"));
        assertEquals(50, at(out, "report.0.curupdatediff"));
        assertEquals("合计|||: 6550", rows(out).get(9));
    }

    @Test
    public void basicStandardTakesTheMaterialsOwnGroup() {
        JSONObject out = Scenarios.run(SCENARIO, s -> {
            // Setting materialgrpstd and giving material 2 group 502 makes the material row take
            // that group, while the labour row keeps the product's 501.
            filter(s).put("materialgrpstd", JSONObject.parseObject("{\"id\": 730148448254487552}"));
            s.getJSONObject("data").getJSONArray("bd_material").getJSONObject(2).put("group", 502);
        });
        assertEquals(502, at(out, "report.1.materialgroup"));
        assertEquals(501, at(out, "report.2.materialgroup"));
    }

    @Test
    public void materialGroupFilterKeepsItsMaterialsAndSubGroupsAndTheirCostObjectsSubtotals() {
        JSONObject steel = Scenarios.run(SCENARIO, s -> {
            useGroupStandardService(s);
            filter(s).put("mulmaterialgroup", JSONArray.parseArray("[{\"id\": 503}]"));
        });
        // Group 503 keeps only CO-1's direct material, and every subtotal is recomputed from what
        // remains, 3050 at each level.
        assertEquals(Arrays.asList(
            "2024-02|CC-A|CO-1|小计: 3050",
            "2024-02|CC-A|CO-1|Direct material: 3050",
            "2024-02|CC-A小计||: 3050",
            "2024-02小计|||: 3050",
            "合计|||: 3050"), rows(steel));

        JSONObject raw = Scenarios.run(SCENARIO, s -> {
            useGroupStandardService(s);
            filter(s).put("mulmaterialgroup", JSONArray.parseArray("[{\"id\": 502}]"));
        });
        // Group 502 totals 5050 = 3050 + 2000, so the material grouped under 503 also counts under
        // 502, along with CC-B's material.
        assertEquals("合计|||: 5050", rows(raw).get(rows(raw).size() - 1));

        // a material that only another org may use is left out of the group
        JSONObject rawOfOrg = Scenarios.run(SCENARIO, s -> {
            useGroupStandardService(s);
            filter(s).put("mulmaterialgroup", JSONArray.parseArray("[{\"id\": 502}]"));
            // Giving material 3 create org 99 drops its 2000, leaving 3050.
            s.getJSONObject("data").getJSONArray("bd_material").getJSONObject(3).put("createorg", 99);
        });
        assertEquals("合计|||: 3050", rows(rawOfOrg).get(rows(rawOfOrg).size() - 1));
    }

    @Test
    public void multiFactoryOrgKeepsOnlyTheManufacturingOrgsTheUserMayUse() {
        // With multi-factory on the org, only CC-A's rows remain and the totals fall to 4050.
        JSONObject out = Scenarios.run(SCENARIO, s -> s.getJSONObject("data").getJSONArray("bos_org").getJSONObject(0)
            .put("enablemulfactory", true));
        assertEquals(Arrays.asList(
            "2024-02|CC-A|CO-1|小计: 4050",
            "2024-02|CC-A|CO-1|Direct material: 3050",
            "2024-02|CC-A|CO-1|Direct labour: 1000",
            "2024-02|CC-A小计||: 4050",
            "2024-02小计|||: 4050",
            "合计|||: 4050"), rows(out));
    }

    @Test
    public void costObjectAndStatusFiltersNarrowTheRows() {
        // Cost object 602 leaves CO-2 alone, with a grand total of 2500.
        JSONObject co2 = Scenarios.run(SCENARIO, s -> filter(s).put("costobject", JSONArray.parseArray("[{\"id\": 602}]")));
        assertEquals("2024-02|CC-B|CO-2|小计: 2500", rows(co2).get(0));
        assertEquals("合计|||: 2500", rows(co2).get(rows(co2).size() - 1));

        // Status B matches no result, and the report is then empty, with no total row.
        JSONObject submitted = Scenarios.run(SCENARIO, s -> filter(s).put("bizstatus", "B"));
        assertEquals(Arrays.asList(), at(submitted, "report"));
    }
}
