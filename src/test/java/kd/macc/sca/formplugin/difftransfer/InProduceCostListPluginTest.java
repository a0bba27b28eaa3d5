/*
 * Runs the in-produce cost list scenario through Scenarios.run and checks the JSON it returns:
 * shown forms, notifications, list filters and the rows recorded as changed per entity. Each test
 * starts from the same fixture. Where a case needs a variant, a callback edits the loaded
 * scenario's data or events before the run, so the fixture stays the base for every test. The
 * assertRefused helper checks that a refused import writes nothing at all.
 */
package kd.macc.sca.formplugin.difftransfer;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** D2: the in-produce cost list imports the period's WIP differences behind a progress page, limited to the user's factories. */
public class InProduceCostListPluginTest {

    @Test
    public void importReplacesUnauditedBillsWithTheWipDifferencesOfThePermittedFactories() {
        JSONObject out = Scenarios.run("in-produce-cost-list.json");
        // The import opens the progress form first, and only then the success notification
        // appears.
        assertEquals("progress", text(out, "view.formsShown.0.formId"));
        assertEquals("引入成功", text(out, "view.notifications.0.message"));
        JSONArray inserted = (JSONArray) at(out, "changes.sca_inproducecost.inserted");
        assertEquals(1, inserted.size());
        // Only the cost object whose manuorg is 111 passes the factory limit, so one bill is
        // inserted with one entry carrying 12.5.
        assertEquals(400, at(inserted, "0.costobject"));
        assertEquals(111, at(inserted, "0.manuorg"));
        assertEquals(1, ((JSONArray) at(inserted, "0.entryentity")).size());
        assertEquals(12.5, ((Number) at(inserted, "0.entryentity.0.adjustamt")).doubleValue(), 0);
        // The existing bill 800 is deleted, because the import replaces it rather than adding
        // beside it.
        assertEquals(asList(800), at(out, "changes.sca_inproducecost.deleted"));
    }

    @Test
    public void listKeepsRowsOfTheUsersFactoriesAndOfNoFactory() {
        JSONObject out = Scenarios.run("in-produce-cost-list.json");
        // The 0 in the list keeps rows without a factory visible next to rows of factory 111.
        assertEquals(asList("manuorg in (111,0)"), at(out, "view.listFilters"));
    }

    @Test
    public void anOrgWithoutFactoriesNeitherFiltersTheListNorLimitsTheImport() {
        // Switching off enablemulfactory on the first org drops both the filter and the import
        // limit, so two bills are inserted instead of one.
        JSONObject out = Scenarios.run("in-produce-cost-list.json",
            s -> s.getJSONObject("data").getJSONArray("bos_org").getJSONObject(0).put("enablemulfactory", false));
        assertEquals(asList(), at(out, "view.listFilters"));
        assertEquals(2, ((JSONArray) at(out, "changes.sca_inproducecost.inserted")).size());
    }

    /**
     * The change edits the events array. A refusal must show the given tip first and leave no
     * sca_inproducecost entry in the changes.
     */
    private static void assertRefused(Consumer<JSONArray> change, String tip) {
        JSONObject out = Scenarios.run("in-produce-cost-list.json", s -> change.accept(s.getJSONArray("events")));
        assertEquals(tip, text(out, "view.notifications.0.message"));
        assertNull(at(out, "changes.sca_inproducecost"));
    }

    @Test
    public void importNeedsABookAndTheCurrentPeriod() {
        // Dropping the second event gives the empty book-or-period tip.
        assertRefused(e -> e.remove(1), "成本账簿或者期间为空，请选择正确的成本账簿和期间进行引入操作。");
        // Inserting a filter search at position 2 moves the period to 500, which is not the
        // current period, so the import is refused.
        assertRefused(e -> e.add(2, JSONObject.parseObject("{'type':'filterSearch','values':[{'field':'period.id','value':'500'}]}")),
            "操作失败，不允许对非当前期间数据进行操作。");
    }
}
