/*
 * Replays filter events against the calc-result-list scenario. It inspects the filter columns,
 * cached selections, search values, F7 filters and list rows the plugin produces. Each run starts
 * with the scenario's own events, and run appends the given ones in order, so later events see the
 * cache that earlier ones left. Selecting Org A drops the book and period searches and rebuilds
 * the dependent columns. The F7 and new-bill checks depend on the org and book cached by earlier
 * events.
 */
package kd.macc.sca.formplugin.calc;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The calc result list's filter panel (its org list not limited by permissions), searches, F7 limits and new bills. */
public class CalcResultListPluginTest {

    /**
     * Each string is parsed and appended after the scenario's stored events. fastjson accepts the
     * single-quoted form the event constants use.
     */
    private static JSONObject run(String... events) {
        return Scenarios.run("calc-result-list.json", s -> {
            for (String e : events) {
                s.getJSONArray("events").add(JSON.parseObject(e));
            }
        });
    }

    /**
     * Returns one filter-panel column, which holds its items as id=name strings and its defaults.
     */
    private static JSONObject column(JSONObject out, String field) {
        return out.getJSONObject("view").getJSONObject("filterPanel").getJSONObject(field);
    }

    /**
     * Search values left after the events, keyed by field.
     */
    private static JSONObject searched(JSONObject out) {
        return out.getJSONObject("view").getJSONObject("searchValues");
    }

    /**
     * Search event that picks Org A, id 101, on its own.
     */
    private static final String ORG_A = "{'type':'filterSearch','values':[{'field':'org.id','value':'101'}]}";

    @Test
    public void panelOpensOnTheUsersOrgWithItsBookAndRecentPeriods() {
        JSONObject out = Scenarios.run("calc-result-list.json");
        // Org B is listed first and is the default, and periods are listed newest first.
        assertEquals(asList("102=Org B", "101=Org A"), column(out, "org.id").get("items"));
        assertEquals(asList("102"), column(out, "org.id").get("defaults"));
        assertEquals(asList("203"), column(out, "costaccount.id").get("defaults"));
        assertEquals(asList("302=2024-02", "301=2024-01"), column(out, "period.id").get("items"));
        // The cache keeps the org as JSON array text but the period as a bare id.
        assertEquals("[\"102\"]", at(out, "view.cache.org"));
        assertEquals("302", at(out, "view.cache.period"));
        // With the defaults of org 102, book 203 and period 302, only row 403 is listed.
        assertEquals(asList(403), at(out, "view.listRows"));
    }

    @Test
    public void changingTheOrgDropsBookAndPeriodAndRebuildsTheColumns() {
        JSONObject out = run(ORG_A);
        // After the org change only org.id stays searched; the book and period searches are
        // dropped.
        assertEquals(asList("org.id"), asList(searched(out).keySet().toArray()));
        assertEquals(asList("201=Main book", "202=Second book"), column(out, "costaccount.id").get("items"));
        assertEquals(asList("303=2024-03", "302=2024-02", "301=2024-01"), column(out, "period.id").get("items"));
        assertEquals(asList("111=Factory 1"), column(out, "manuorg.id").get("items"));
        // The book falls back to its first choice, 201. It is cached so later F7 and new-bill
        // events can read it.
        assertEquals("201", at(out, "view.cache.costaccount"));
        // With only the org searched, rows 401, 402 and 404 are listed.
        assertEquals(asList(401, 402, 404), at(out, "view.listRows"));
    }

    @Test
    public void aPeriodOutsideTheBooksChoicesFallsBackToTheFirst() {
        // Book 202 with period 303 ends with 304 searched and cached, and only row 404 listed.
        JSONObject out = run(ORG_A, "{'type':'filterSearch','values':[{'field':'costaccount.id','value':'202'},{'field':'period.id','value':'303'}]}");
        assertEquals(asList("304"), searched(out).get("period.id"));
        assertEquals("304", at(out, "view.cache.period"));
        assertEquals(asList(404), at(out, "view.listRows"));
    }

    @Test
    public void aPeriodAmongTheChoicesIsKept() {
        JSONObject out = run(ORG_A, "{'type':'filterSearch','values':[{'field':'period.id','value':'302'}]}");
        assertEquals(asList("302"), searched(out).get("period.id"));
        assertEquals(asList(402), at(out, "view.listRows"));
    }

    @Test
    public void f7sAreLimitedByTheCachedOrgAndBook() {
        // Each F7 event records its filter in order, so filterF7 indexes 0, 1 and 2 match
        // costaccount, manuorg and period.
        JSONObject out = run(ORG_A, "{'type':'filterSearch','values':[{'field':'costaccount.id','value':'202'}]}",
            "{'type':'filterF7','field':'costaccount.id'}", "{'type':'filterF7','field':'manuorg.id'}",
            "{'type':'filterF7','field':'period.id'}");
        assertEquals(asList("id in (201,202)"), at(out, "view.filterF7.0.filters"));
        assertEquals(asList("id in (111)"), at(out, "view.filterF7.1.filters"));
        // The period F7 follows the cached book 202 and lists newest first.
        assertEquals(asList("id in (304,303,302)"), at(out, "view.filterF7.2.filters"));
    }

    @Test
    public void aNewBillGetsTheOrgBookAndManuorg() {
        JSONObject out = run(ORG_A, "{'type':'showBill'}");
        JSONObject params = (JSONObject) at(out, "view.formsShown.0.customParams");
        assertEquals("[\"101\"]", params.getString("org"));
        assertEquals("101", params.getString("orgId"));
        assertEquals("201", params.getString("costaccount"));
        // With no manufacturing org chosen, manuorg is sent as an empty string, and the run must
        // not report an error.
        assertEquals("", params.getString("manuorg"));
        assertFalse(out.containsKey("error"));
    }
}
