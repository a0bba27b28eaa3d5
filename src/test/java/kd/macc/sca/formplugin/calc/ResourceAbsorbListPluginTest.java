/*
 * Runs the resource-absorb-list scenario and checks the filter columns and rows the plugin derives
 * from the user's permitted orgs. With multiple factories enabled, the first permitted factory is
 * preselected and the list is filtered to it or to id 0. With that flag off, the factory default
 * is blank and no list filter applies. Without permission rows, the org default is 0 and both
 * books and rows are empty.
 */
package kd.macc.sca.formplugin.calc;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The resource absorb list offers the permitted orgs, their started books and factories, and limits rows by factory. */
public class ResourceAbsorbListPluginTest {

    /**
     * Returns one filter-panel column with its id=name items and defaults.
     */
    private static JSONObject column(JSONObject out, String field) {
        return out.getJSONObject("view").getJSONObject("filterPanel").getJSONObject(field);
    }

    @Test
    public void panelOffersPermittedOrgsAndPreselectsTheFirstPermittedFactory() {
        JSONObject out = Scenarios.run("resource-absorb-list.json");
        assertEquals(asList("101=Org A"), column(out, "org.id").get("items"));
        assertEquals(asList("201=Main book", "202=Second book"), column(out, "costaccount.id").get("items"));
        assertEquals(asList("111=Factory 1"), column(out, "costobject.manuorg.number").get("items"));
        assertEquals(asList("111"), column(out, "costobject.manuorg.number").get("defaults"));
        // The list filter pairs the preselected factory 111 with id 0.
        assertEquals(asList("costobject.manuorg.id in (111,0)"), at(out, "view.listFilters"));
        assertEquals(asList(601), at(out, "view.listRows"));
    }

    @Test
    public void anOrgWithOneFactoryKeepsTheFactoryColumnAndListsEveryRow() {
        JSONObject out = Scenarios.run("resource-absorb-list.json",
            s -> s.getJSONObject("data").getJSONArray("bos_org").getJSONObject(0).put("enablemulfactory", false));
        assertEquals(asList(""), column(out, "costobject.manuorg.number").get("defaults"));
        assertEquals(asList(), at(out, "view.listFilters"));
        assertEquals(asList(601, 602, 603), at(out, "view.listRows"));
    }

    @Test
    public void aUserWithoutAPermittedOrgSeesNoRows() {
        // Removing perm_user leaves no permitted org, so the org default falls to 0.
        JSONObject out = Scenarios.run("resource-absorb-list.json", s -> s.getJSONObject("data").remove("perm_user"));
        assertEquals(asList("0"), column(out, "org.id").get("defaults"));
        assertEquals(asList(), column(out, "costaccount.id").get("items"));
        assertEquals(asList(), at(out, "view.listRows"));
    }
}
