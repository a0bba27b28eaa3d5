package kd.macc.sca.opplugin.allocstd;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** L3: unauditing resource use bills refuses voucher bills and bills whose absorb bills have vouchers, and deletes the others' absorb bills. */
public class ResourceUnAuditOpPluginTest {

    @Test
    public void voucherBillsAreRefusedAndTheOthersLoseTheirAbsorbBills() {
        JSONObject out = Scenarios.run("resource-use-unaudit.json");
        assertEquals(asList("当前单据对应的费用吸收成本单已生成凭证或为凭证冲销单，反审核失败。", "当前单据对应的费用吸收成本单已生成凭证，反审核失败。"),
            at(out, "view.operationResults.0.errors"));
        assertEquals("A", at(out, "changes.sca_resourceuse.updated.0.billstatus"));
        assertEquals(41, at(out, "changes.sca_resourceuse.updated.0.id"));
        assertEquals(1, ((java.util.List<?>) at(out, "changes.sca_resourceuse.updated")).size());
        assertEquals(asList(51, 52), at(out, "changes.sca_resourceabsorb.deleted"));
    }
}
