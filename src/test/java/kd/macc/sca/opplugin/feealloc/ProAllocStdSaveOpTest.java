/*
 * Runs the production allocation standard save scenario with one edit to the form's allocentry
 * rows or their productsubentry sub-rows. It compares the first operation result's errors with the
 * expected refusals. Row numbers in the messages are 1-based.
 */
package kd.macc.sca.opplugin.feealloc;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** L8: saving a production allocation standard checks its cost centre rows and their product sub-rows. */
public class ProAllocStdSaveOpTest {

    private static final String SCENARIO = "proallocstd-save.json";

    private static JSONArray allocEntry(JSONObject s) {
        return s.getJSONObject("form").getJSONObject("values").getJSONArray("allocentry");
    }

    private static JSONArray subEntry(JSONObject s, int row) {
        return allocEntry(s).getJSONObject(row).getJSONArray("productsubentry");
    }

    private static Object errors(Consumer<JSONObject> change) {
        return at(Scenarios.run(SCENARIO, change), "view.operationResults.0.errors");
    }

    @Test
    public void completeStandardIsSaved() {
        JSONObject out = Scenarios.run(SCENARIO);
        assertEquals(Collections.emptyList(), at(out, "view.operationResults.0.errors"));
        assertEquals("PAS-1", at(out, "changes.sca_proallocstd.inserted.0.billno"));
    }

    @Test
    public void costCentreRowsAreRequiredFilledAndUnique() {
        // An empty entry, a missing cost centre on row 2, and row 2 repeating cost centre 60 each
        // bring one refusal.
        assertEquals(Collections.singletonList("保存失败。请维护分摊标准分录。"), errors(s -> allocEntry(s).clear()));
        assertEquals(Collections.singletonList("保存失败。请维护第2行成本中心。"), errors(s -> allocEntry(s).getJSONObject(1).remove("costcenter")));
        assertEquals(Collections.singletonList("保存失败。第2行成本中心重复。"), errors(s ->
            allocEntry(s).getJSONObject(1).put("costcenter", JSON.parseObject("{\"id\": 60}"))));
    }

    @Test
    public void productSubRowsNeedSubElementAndDriverWithoutRepeats() {
        // Two faulty sub-rows under different rows give two messages in row order, so checking
        // goes on after the first failure.
        assertEquals(Arrays.asList("保存失败。请维护第1行分摊明细第2行成本子要素/分摊标准。", "保存失败。请维护第2行分摊明细第1行成本子要素/分摊标准。"),
            errors(s -> {
                subEntry(s, 0).getJSONObject(1).remove("costdriverdetail");
                subEntry(s, 1).getJSONObject(0).remove("subelement");
            }));
        // Sub-element 90 on row 1's second sub-row repeats within that row's sub-rows.
        assertEquals(Collections.singletonList("保存失败。第1行分摊明细第2行成本子要素重复。"), errors(s ->
            subEntry(s, 0).getJSONObject(1).put("subelement", JSON.parseObject("{\"id\": 90}"))));
    }
}
