/*
 * Runs the card plugin over "sample-scenario.json" and reads the two count labels and the list
 * form that a click opens. Edits to the scenario switch the card kind or remove its parent
 * context.
 */
package kd.macc.sca.formplugin.card;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The finished-output card counts this period's new and unaudited bills and opens the filtered list. */
public class FinishProdCardPluginTest {

    private static JSONObject sample() throws Exception {
        // The path is relative, so the tests depend on the directory they run from; the bytes are
        // decoded as UTF-8.
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("sample-scenario.json")), StandardCharsets.UTF_8));
    }

    @Test
    public void cardCountsCurrentPeriodBillsAndClickOpensTheFilteredList() throws Exception {
        JSONObject out = Scenarios.run(sample());
        assertEquals("2", text(out, "view.controls.monthnewnum.text"));
        assertEquals("1", text(out, "view.controls.unauditnum.text"));
        assertEquals("cad_factnedoutputbill", text(out, "view.formsShown.0.billFormId"));
        assertEquals(100, at(out, "view.formsShown.0.customParams.org"));
        // The list filter covers this period's bookdate range, org 100, cost center 300, any
        // status other than C, and app sca.
        assertEquals("(bookdate <= '2026-12-31 23:59:59' AND (bookdate >= '2026-12-01 00:00:00') AND (org = 100)"
                + " AND (costcenter = 300) AND (billstatus != 'C') AND (appnum = 'sca'))",
            text(out, "view.formsShown.0.customParams.filter"));
    }

    @Test
    public void otherCardsCountPlannedOutputBillsByBizDateAndAccountOrg() throws Exception {
        JSONObject scenario = sample();
        // Switching to the planned output card, with one planned output bill dated in the period
        // by bizdate and tied to the org by accountorg, gives a count of 1.
        scenario.getJSONObject("form").put("formId", "sca_plannedoutputcard");
        scenario.getJSONObject("data").put("cad_plannedoutputbill", JSON.parseArray(
            "[{\"id\":1101,\"accountorg\":100,\"costcenter\":300,\"appnum\":\"sca\",\"bizdate\":\"2026-12-05\",\"billstatus\":\"A\"}]"));
        JSONObject out = Scenarios.run(scenario);
        assertEquals("1", text(out, "view.controls.monthnewnum.text"));
        assertEquals("cad_plannedoutputbill", text(out, "view.formsShown.0.billFormId"));
    }

    @Test
    public void withoutParentContextNothingIsCounted() throws Exception {
        JSONObject scenario = sample();
        // Without the parent form the card shows 0 new bills.
        scenario.getJSONObject("form").remove("parent");
        JSONObject out = Scenarios.run(scenario);
        assertEquals("0", text(out, "view.controls.monthnewnum.text"));
    }
}
