/*
 * Runs the audit scenario of production allocation standards, where bill 102 is checked against
 * stored bills 100 and 101. The unedited run moves 102 to C. sameDriver makes 102 match bill 100.
 * Further edits show which fields count as a difference and which stored bills count as effective.
 */
package kd.macc.sca.opplugin.feealloc;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/**
 * L9: auditing a production allocation standard compares it with the effective bill of the same number and org,
 * and refuses cost centres that another effective standard already holds.
 */
public class ProAllocStdOpPluginTest {

    private static final String SCENARIO = "proallocstd-audit.json";
    /**
     * The refusal for a bill with no difference from the effective one; PAS-1 is the scenario's
     * bill number.
     */
    private static final String NO_CHANGE = "编码【PAS-1】的单据与当前生效的单据没有差异，请修改后再操作。";

    /**
     * Finds a stored bill by id under data.sca_proallocstd, and throws when no bill has that id.
     */
    private static JSONObject bill(JSONObject s, int id) {
        for (Object bill : s.getJSONObject("data").getJSONArray("sca_proallocstd")) {
            if (((JSONObject) bill).getIntValue("id") == id) {
                return (JSONObject) bill;
            }
        }
        throw new IllegalArgumentException("no bill " + id);
    }

    private static JSONArray allocEntry(JSONObject s, int id) {
        return bill(s, id).getJSONArray("allocentry");
    }

    private static Object errors(Consumer<JSONObject> change) {
        return at(Scenarios.run(SCENARIO, change), "view.operationResults.0.errors");
    }

    @Test
    public void changedVersionIsAudited() {
        JSONObject out = Scenarios.run(SCENARIO);
        assertEquals(Collections.emptyList(), at(out, "view.operationResults.0.errors"));
        assertEquals("C", at(out, "changes.sca_proallocstd.updated.0.billstatus"));
    }

    @Test
    public void versionWithoutDifferenceIsRefusedWhateverTheRowOrder() {
        // Setting row 1's driver to 95 leaves bill 102 with no difference. A sub-row driver
        // detail, a cost account or a removed row each creates one; a remark does not.
        Consumer<JSONObject> sameDriver = s -> allocEntry(s, 102).getJSONObject(1).put("costdriver", 95);
        assertEquals(Collections.singletonList(NO_CHANGE), errors(sameDriver));
        assertEquals(Collections.emptyList(), errors(sameDriver.andThen(s ->
            allocEntry(s, 102).getJSONObject(1).getJSONArray("productsubentry").getJSONObject(0).put("costdriverdetail", 96))));
        assertEquals(Collections.emptyList(), errors(sameDriver.andThen(s -> bill(s, 102).put("costaccount", 11))));
        assertEquals(Collections.emptyList(), errors(sameDriver.andThen(s -> allocEntry(s, 102).remove(0))));
        assertEquals(Collections.singletonList(NO_CHANGE), errors(sameDriver.andThen(s -> allocEntry(s, 102).getJSONObject(0).put("remark", "x"))));
    }

    @Test
    public void onlyTheEffectiveBillOfTheSameNumberAndOrgCounts() {
        Consumer<JSONObject> sameDriver = s -> allocEntry(s, 102).getJSONObject(1).put("costdriver", 95);
        // Bill 100 stops counting once its expiry date, its status (B) or its org (2) changes, so
        // 102 has nothing to be compared with.
        assertEquals(Collections.emptyList(), errors(sameDriver.andThen(s -> bill(s, 100).put("expdate", "2026-06-01"))));
        assertEquals(Collections.emptyList(), errors(sameDriver.andThen(s -> bill(s, 100).put("billstatus", "B"))));
        assertEquals(Collections.emptyList(), errors(sameDriver.andThen(s -> bill(s, 100).put("org", 2))));
    }

    @Test
    public void costCentreOfAnotherEffectiveStandardIsRefused() {
        // Cost centre 62 on 102's first row is already held by PAS-2. Moving bill 101 to cost
        // account 11 lifts the refusal, so the check stays within one cost account.
        assertEquals(Collections.singletonList("成本中心【CC03】已在生效的分摊标准【PAS-2】中维护。"), errors(s ->
            allocEntry(s, 102).getJSONObject(0).put("costcenter", 62)));
        assertEquals(Collections.emptyList(), errors(s -> {
            allocEntry(s, 102).getJSONObject(0).put("costcenter", 62);
            bill(s, 101).put("costaccount", 11);
        }));
    }
}
