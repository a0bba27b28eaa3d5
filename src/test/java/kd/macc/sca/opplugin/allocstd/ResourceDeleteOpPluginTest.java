/*
 * Runs the resource use delete scenario and checks the errors and the ids deleted from both the
 * resource use and the absorb entities. One variant moves every bill to app "aca", so no check
 * runs. Another moves only the first bill there, so the later bill is still checked.
 */
package kd.macc.sca.opplugin.allocstd;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** L4: deleting resource-use bills refuses those whose absorb bill has a voucher, and deletes the others' absorb bills. */
public class ResourceDeleteOpPluginTest {

    @Test
    public void billWithVoucheredAbsorbBillIsRefusedAndTheOthersAreDeletedWithTheirAbsorbBills() {
        JSONObject out = Scenarios.run("resource-use-delete.json");
        // One bill is refused because its absorb bill has a voucher.
        assertEquals(Arrays.asList("当前单据关联的费用吸收成本单已生成凭证，不允许删除。"),
            at(out, "view.operationResults.0.errors"));
        // Only bill 41 is deleted, together with its absorb bill 51.
        assertEquals(Arrays.asList(41), at(out, "changes.sca_resourceuse.deleted"));
        assertEquals(Arrays.asList(51), at(out, "changes.sca_resourceabsorb.deleted"));
    }

    @Test
    public void billsOfAnotherAppAreNotChecked() {
        JSONObject out = Scenarios.run("resource-use-delete.json", s -> {
            // With both bills in app "aca" nothing is checked, so 41 and 42 go with absorb bills
            // 51 and 52.
            for (Object bill : s.getJSONObject("data").getJSONArray("sca_resourceuse")) {
                ((JSONObject) bill).put("appnum", "aca");
            }
        });
        assertEquals(Arrays.asList(), at(out, "view.operationResults.0.errors"));
        assertEquals(Arrays.asList(41, 42), at(out, "changes.sca_resourceuse.deleted"));
        assertEquals(Arrays.asList(51, 52), at(out, "changes.sca_resourceabsorb.deleted"));
        // a first bill of another app leaves the later bills checked
        out = Scenarios.run("resource-use-delete.json", s -> s.getJSONObject("data").getJSONArray("sca_resourceuse").getJSONObject(0).put("appnum", "aca"));
        // The later bill is still refused, and only absorb bill 51 is deleted.
        assertEquals(Arrays.asList("当前单据关联的费用吸收成本单已生成凭证，不允许删除。"), at(out, "view.operationResults.0.errors"));
        assertEquals(Arrays.asList(51), at(out, "changes.sca_resourceabsorb.deleted"));
    }
}
