/*
 * Tests which cost accounts the auto-finish calc log list offers in its filter panel. The account
 * org is taken from the user's org, or from the first permitted accounting org when the user's org
 * is not an accounting org, and a filter search on org.id replaces it. The chosen org id is kept
 * in the view cache, and the books appear as id=name items.
 */
package kd.macc.sca.formplugin.autoexec;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The auto-finish calc log list offers the books of the user's accounting org, or of the searched org. */
public class ScaAutofinishCalclogListPluginTest {

    /**
     * Reads the items of the costaccount.name field in the filter panel.
     */
    private static Object books(JSONObject out) {
        return out.getJSONObject("view").getJSONObject("filterPanel").getJSONObject("costaccount.name").get("items");
    }

    @Test
    public void booksOfTheUsersAccountingOrgAreOffered() {
        JSONObject out = Scenarios.run("autofinish-calclog-list.json");
        assertEquals("102", text(out, "view.cache.accountorgId"));
        assertEquals(asList("203=B book"), books(out));
    }

    @Test
    public void aUserInANonAccountingOrgGetsTheFirstPermittedAccountingOrg() {
        // User org 111 is not an accounting org, so 101 is used and its two books are offered.
        JSONObject out = Scenarios.run("autofinish-calclog-list.json", s -> s.put("org", 111));
        assertEquals("101", text(out, "view.cache.accountorgId"));
        assertEquals(asList("201=Main book", "202=Second book"), books(out));
    }

    @Test
    public void searchingAnOrgOffersItsBooks() {
        // Searching org 101 stores it in the cache and clears the cached cost account to an empty
        // string.
        JSONObject out = Scenarios.run("autofinish-calclog-list.json", s -> s.getJSONArray("events").add(
            JSONObject.parseObject("{'type':'filterSearch','values':[{'field':'org.id','value':'101'}]}")));
        assertEquals("101", text(out, "view.cache.accountorgId"));
        assertEquals("", text(out, "view.cache.costaccountId"));
        assertEquals(asList("201=Main book", "202=Second book"), books(out));
    }
}
