/*
 * Runs the finish difference list over "finish-diff-list.json", whose unedited run tracks the
 * selection down to one difference bill. Tests change the selection or replace the third event to
 * check the list's factory filter, row order, read-only opening and tips.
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

/** D1: the finish difference list limits rows to the user's factories and tracks selected bills down to their difference bills. */
public class FinishDiffListPluginTest {

    @Test
    public void trackDownOpensTheDifferenceBillOfTheSelectedBillInTheChosenBook() {
        JSONObject out = Scenarios.run("finish-diff-list.json");
        assertEquals("cal_stdcostdiffbill", text(out, "view.formsShown.0.formId"));
        // A single difference bill, 951, opens as a bill in read-only mode.
        assertEquals(951, at(out, "view.formsShown.0.pkId"));
        assertEquals("VIEW", text(out, "view.formsShown.0.status"));
    }

    @Test
    public void severalDifferenceBillsOpenAsAList() {
        JSONObject out = Scenarios.run("finish-diff-list.json", s -> s.getJSONObject("form").put("selection", asList(901, 903)));
        assertEquals("cal_stdcostdiffbill", text(out, "view.formsShown.0.billFormId"));
        // Bills 901 and 903 map to difference bills 951 and 953, which open together as one
        // filtered list.
        assertEquals("id in (951,953)", text(out, "view.formsShown.0.listFilters.0"));
    }

    @Test
    public void listKeepsRowsOfTheUsersFactoriesAndOfNoFactoryNewestFirst() {
        JSONObject out = Scenarios.run("finish-diff-list.json");
        // Factory 0 in the filter keeps rows with no factory next to those of the user's factory
        // 111; 903 comes before 901.
        assertEquals(asList("manuorg in (111,0)"), at(out, "view.listFilters"));
        assertEquals(asList(903, 901), at(out, "view.listRows"));
    }

    @Test
    public void aChosenFactoryLimitsTheListThroughThePanelOnly() {
        // Replacing the third event with a panel search on factory 111 caches that choice and
        // drops the list filter, leaving only bill 901.
        JSONObject out = Scenarios.run("finish-diff-list.json", s -> s.getJSONArray("events").set(2,
            JSONObject.parseObject("{'type':'filterSearch','values':[{'field':'manuorg.id','value':'111'}]}")));
        assertEquals("111", text(out, "view.cache.manuorg"));
        assertEquals(asList(), at(out, "view.listFilters"));
        assertEquals(asList(901), at(out, "view.listRows"));
    }

    @Test
    public void openedBillsAreReadOnly() {
        JSONObject out = Scenarios.run("finish-diff-list.json", s -> s.getJSONArray("events").set(2, JSONObject.parseObject("{'type':'showBill','pk':901}")));
        assertEquals("VIEW", text(out, "view.formsShown.0.status"));
    }

    /**
     * A tip is shown as the first notification, and no form opens.
     */
    private static void assertTip(Consumer<JSONObject> change, String tip) {
        JSONObject out = Scenarios.run("finish-diff-list.json", change);
        assertEquals(tip, text(out, "view.notifications.0.message"));
        assertNull(at(out, "view.formsShown"));
    }

    @Test
    public void trackDownNeedsAnOrgASelectionAndDifferenceBills() {
        // Dropping the second event leaves no org, an empty selection has nothing to track, and
        // bill 902 has no difference bill.
        assertTip(s -> s.getJSONArray("events").remove(1), "请确认核算组织。");
        assertTip(s -> s.getJSONObject("form").put("selection", new JSONArray()), "请选择需要下查的数据。");
        assertTip(s -> s.getJSONObject("form").put("selection", asList(902)), "没有下查的单据。");
    }
}
