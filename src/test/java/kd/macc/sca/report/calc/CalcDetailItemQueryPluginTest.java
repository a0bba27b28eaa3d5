/*
 * Runs the detail-item report on one JSON scenario through the scenario host and compares its
 * output rows, in order, as whole tables. Each test starts from the same scenario file. Some tests
 * first change the scenario with a callback before it runs. rows() then flattens the "report"
 * array into one string per row. The cases are the default summary, detail mode, and a
 * material-group filter.
 */
package kd.macc.sca.report.calc;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The detail-item report reads the detail rows (datatype 2) of sca_calcresult, by cost level in detail mode. */
public class CalcDetailItemQueryPluginTest {

    private static final String SCENARIO = "calc-detail-item-report.json";

    /** Each row as "cost object|sub-element|cost level: current amount (update difference)". */
    private static List<String> rows(JSONObject out) {
        // Each string begins with the period and cost-centre name, ahead of the fields named
        // above. fastjson's getString gives null for an absent field, and concatenation prints
        // that as "null", which is where the expected "(null)" comes from. An empty cost level
        // prints nothing after the last pipe.
        List<String> rows = new ArrayList<>();
        for (Object o : (JSONArray) at(out, "report")) {
            JSONObject r = (JSONObject) o;
            // Every row must carry pdcurramount, or toPlainString throws. toPlainString keeps
            // plain digits, so an amount held as 4E+3 still prints as 4000.
            rows.add(r.getString("entryperiod") + "|" + r.getString("entrycostcentername") + "|" + r.getString("entrycostobjectname")
                + "|" + r.getString("subelement") + "|" + r.getString("costlevel") + ": " + r.getBigDecimal("pdcurramount").toPlainString()
                + " (" + r.getString("curupdatediff") + ")");
        }
        return rows;
    }

    /**
     * The cost-object row labelled 小计 (subtotal) comes before its sub-elements, and the
     * cost-centre subtotal comes after them. The period subtotal and the grand total 合计 come last.
     * The sums: 3030 + 1000 = 4000 for CO-1, and 4000 + 2500 = 6500 overall. Only Direct material
     * has an update difference (30), and it carries up into every total above it.
     */
    @Test
    public void detailRowsAreSummedPerSubElementUnderTheCostObjectsOwnTotals() {
        JSONObject out = Scenarios.run(SCENARIO);
        assertEquals(Arrays.asList(
            "2024-02|CC-A|CO-1|小计|: 4000 (30)",
            "2024-02|CC-A|CO-1|Direct material|: 3030 (30)",
            "2024-02|CC-A|CO-1|Direct labour|: 1000 (null)",
            "2024-02|CC-A小计|||: 4000 (30)",
            "2024-02|CC-B|CO-2|小计|: 2500 (null)",
            "2024-02|CC-B|CO-2|Direct material|: 2000 (null)",
            "2024-02|CC-B|CO-2|Direct labour|: 500 (null)",
            "2024-02|CC-B小计|||: 2500 (null)",
            "2024-02小计||||: 6500 (30)",
            "合计||||: 6500 (30)"), rows(out));
    }

    @Test
    public void detailModeKeepsEachCostLevelAndMaterial() {
        // The callback turns on isshowdetail in the scenario's report filter before the run.
        JSONObject out = Scenarios.run(SCENARIO, s -> s.getJSONObject("report").getJSONObject("filter").put("isshowdetail", true));
        // Detail mode splits the 3030 of Direct material into cost levels 1 and 2 (1830 + 1200).
        // Only the first four rows are compared here.
        assertEquals(Arrays.asList(
            "2024-02|CC-A|CO-1|小计|: 4000 (30)",
            "2024-02|CC-A|CO-1|Direct material|1: 1830 (30)",
            "2024-02|CC-A|CO-1|Direct material|2: 1200 (null)",
            "2024-02|CC-A|CO-1|Direct labour|1: 1000 (null)"), rows(out).subList(0, 4));
        // Report row 1 is the first detail row, and it carries material id 311 and unit id 402.
        assertEquals(311, at(out, "report.1.material"));
        assertEquals(402, at(out, "report.1.unit"));
        // Splitting by cost level leaves the grand total unchanged at 6500.
        assertEquals("合计||||: 6500 (30)", rows(out).get(rows(out).size() - 1));
    }

    @Test
    public void aMaterialGroupKeepsOnlyRowsOfThatGroupAndTheirCostObjectsTotals() {
        // The material-group standard id. The service answer, the group data and the filter below
        // all use this same value.
        long basic = 730148448254487552L;
        JSONObject out = Scenarios.run(SCENARIO, s -> {
            // The scenario's answer for getGroupByOrgs is a filter on property "standard" equal to
            // basic.
            s.put("services", JSONObject.parseObject("{\"bd.IMasterDataStandardService.getGroupByOrgs\": {\"property\": \"standard\", \"cp\": \"=\", \"value\": " + basic + "}}"));
            // Stamps every material group in the scenario data with that standard, so the groups
            // match the service's filter.
            s.getJSONObject("data").getJSONArray("bd_materialgroup").forEach(g -> ((JSONObject) g).put("standard", basic));
            JSONObject filter = s.getJSONObject("report").getJSONObject("filter");
            filter.put("materialgrpstd", JSONObject.parseObject("{\"id\": " + basic + "}"));
            filter.put("mulgroupmaterial", JSONArray.parseArray("[{\"id\": 311}, {\"id\": 312}]"));
            filter.put("mulmaterialgroup", JSONArray.parseArray("[{\"id\": 503}]"));
        });
        // Only CO-1's Direct material row (3030) is kept. CO-1's own subtotal still shows 4000,
        // not 3030. CC-B drops out entirely, so the cost-centre, period and grand totals all fall
        // to 4000.
        assertEquals(Arrays.asList(
            "2024-02|CC-A|CO-1|小计|: 4000 (30)",
            "2024-02|CC-A|CO-1|Direct material|: 3030 (30)",
            "2024-02|CC-A小计|||: 4000 (30)",
            "2024-02小计||||: 4000 (30)",
            "合计||||: 4000 (30)"), rows(out));
    }
}
