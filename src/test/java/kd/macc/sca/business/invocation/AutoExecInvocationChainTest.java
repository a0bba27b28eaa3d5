package kd.macc.sca.business.invocation;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** A1: the chain runs the steps in order, skips a business type without executor, and a failing step keeps the log. */
public class AutoExecInvocationChainTest {

    @Test
    public void aFailingStepIsLoggedAsFailedAndTheNextStepsStillRun() {
        JSONObject out = Scenarios.run("autoexec-step.json", s -> {
            s.getJSONObject("data").getJSONArray("sca_autoexecsheme").getJSONObject(0).put("entryentity", JSON.parseArray("["
                + "{\"businesstype\": \"aca_mfgfeealloccc\", \"autoexecoper\": {\"number\": \"ALLOC\"}},"
                + "{\"businesstype\": \"cad_purprices\", \"autoexecoper\": {\"number\": \"PURCHASEPRICING\"}},"
                + "{\"businesstype\": \"cad_costbom\", \"autoexecoper\": {\"number\": \"COSTBOM\"}}]"));
            s.put("services", JSON.parseObject("{\"cad.CadBomRouteSyncService.doSyncBom\": {\"qty\": \"3\"}}"));
        });
        assertEquals(Arrays.asList("execute", "doSyncBom"), Arrays.asList(at(out, "calls.0.method"), at(out, "calls.1.method")));
        JSONObject log = (JSONObject) at(out, "changes.sca_schemelog.inserted.0");
        assertEquals(2, log.getJSONArray("entryentity").size());
        assertEquals("cad_purprices", text(log, "entryentity.0.businessname"));
        assertEquals("采购取价", text(log, "entryentity.0.opername"));
        assertEquals("成功引入3条数据。", text(log, "entryentity.1.detail"));
    }
}
