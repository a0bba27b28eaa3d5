package kd.macc.sca.formplugin.restore;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** D4: the standard cost difference list keeps system-made bills of enabled books; the collect list keeps its bill types. */
public class StdCostDiffBillListPluginTest {

    @Test
    public void differenceListKeepsSystemMadeBillsOfEnabledBooks() {
        JSONObject out = Scenarios.run("std-cost-diff-list.json");
        assertEquals(asList(801), at(out, "view.listRows"));
    }

    @Test
    public void collectListKeepsItsBillTypesOfEnabledBooks() {
        JSONObject out = Scenarios.run("std-cost-diff-list.json",
            s -> s.getJSONObject("form").put("entity", "sca_costdiffcollect"));
        assertEquals(asList(811), at(out, "view.listRows"));
    }
}
