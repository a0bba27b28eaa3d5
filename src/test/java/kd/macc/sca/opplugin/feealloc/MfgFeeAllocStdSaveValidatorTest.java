/*
 * Runs the save scenario of the manufacturing fee allocation standard and checks which refusal, if
 * any, each edit to the form values or the stored data brings. errors applies one edit, runs the
 * scenario and returns the first operation result's errors. The tests compare those errors with
 * refusal's one-message list or with an empty list. The unedited scenario saves cleanly, so each
 * refusal traces back to its edit. Submit and audit are reached by replacing the scenario's
 * events.
 */
package kd.macc.sca.opplugin.feealloc;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** L10: the checks of the manufacturing fee allocation standard on save, submit and audit. */
public class MfgFeeAllocStdSaveValidatorTest {

    private static final String SCENARIO = "mfgfee-allocstd-save.json";

    /**
     * Returns the form's entered field values, which the tests edit before the run.
     */
    private static JSONObject values(JSONObject s) {
        return s.getJSONObject("form").getJSONObject("values");
    }

    private static JSONObject entry(JSONObject s, int row) {
        return values(s).getJSONArray("entryentity").getJSONObject(row);
    }

    /**
     * The edit is applied to the scenario JSON before Scenarios.run starts the operation.
     */
    private static Object errors(Consumer<JSONObject> change) {
        return at(Scenarios.run(SCENARIO, change), "view.operationResults.0.errors");
    }

    /**
     * Builds a one-element list, the shape the errors take when exactly one check fails.
     */
    private static Object refusal(String message) {
        return Collections.singletonList(message);
    }

    @Test
    public void passingBillIsSavedWithOnlyTheChosenSideKept() {
        // The saved bill keeps cost centre 60 and beneficiary cost centre 61, and clears the group
        // fields and the entry's expense item.
        JSONObject out = Scenarios.run(SCENARIO);
        assertEquals(Collections.emptyList(), at(out, "view.operationResults.0.errors"));
        JSONObject saved = (JSONObject) at(out, "changes.sca_mfgfeeallocstdnew.inserted.0");
        assertEquals(60, saved.get("costcenter"));
        assertEquals(null, saved.get("costcentergroup"));
        assertEquals(null, at(saved, "entryentity.0.expenseitem"));
        assertEquals(null, at(saved, "entryentity.0.subentryentity.0.centergroup"));
        assertEquals(61, at(saved, "entryentity.0.subentryentity.0.benefcostcenter"));
    }

    @Test
    public void manufacturingOrgMustFollowTheMultiFactorySetting() {
        // With multi-factory enabled the manufacturing org is required. With multi-factory
        // disabled on the cost account, the org the form still carries is refused. An unfinished
        // initialisation in sca_startstdcost also refuses.
        assertEquals(refusal("核算组织+成本账簿下启用多工厂，生产组织必录"), errors(s -> values(s).remove("manuorg")));
        assertEquals(refusal("核算组织+成本账簿下未启用多工厂，生产组织必须为空"), errors(s ->
            s.getJSONObject("data").getJSONArray("cal_bd_costaccount").getJSONObject(0).put("enablemulfactory", false)));
        assertEquals(refusal("当前核算组织未启用标准成本核算或成本账薄未结束初始化"), errors(s ->
            s.getJSONObject("data").getJSONArray("sca_startstdcost").getJSONObject(0).getJSONArray("entryentity")
                .getJSONObject(0).put("isinit", false)));
    }

    @Test
    public void newBillNumberMustBeUniqueInItsApp() {
        // A repeated bill number is refused only when the stored bill has the same appnum: "sca"
        // clashes, "aca" does not.
        String stored = "{\"id\": 200, \"billno\": \"MFA-1\", \"appnum\": \"%s\", \"billstatus\": \"A\"}";
        assertEquals(refusal("编码【MFA-1】分配标准已存在，不允许保存。"), errors(s ->
            s.getJSONObject("data").put("sca_mfgfeeallocstdnew", JSON.parseArray("[" + String.format(stored, "sca") + "]"))));
        assertEquals(Collections.emptyList(), errors(s ->
            s.getJSONObject("data").put("sca_mfgfeeallocstdnew", JSON.parseArray("[" + String.format(stored, "aca") + "]"))));
    }

    @Test
    public void allocationTypeMustMatchTheCostCentreDuty() {
        // Allocation types 2 and 3 don't match cost centre 60, but type 3 with cost centre 63
        // passes.
        assertEquals(refusal("分配类型与成本中心不匹配，请确认"), errors(s -> values(s).put("allocmold", "2")));
        assertEquals(refusal("分配类型与成本中心不匹配，请确认"), errors(s -> values(s).put("allocmold", "3")));
        assertEquals(Collections.emptyList(), errors(s -> values(s).fluentPut("allocmold", "3").put("costcenter", JSON.parseObject("{\"id\": 63}"))));
    }

    @Test
    public void sideChosenByTheSenderFlagIsRequired() {
        // The issender flag picks the required side: the scenario's own flag requires the cost
        // centre, and issender false requires the cost centre group.
        assertEquals(refusal("保存失败。当前分配类型为基本生产分配，成本中心必录。"), errors(s -> values(s).remove("costcenter")));
        assertEquals(refusal("保存失败。当前分配类型为基本生产分配，成本中心组必录。"), errors(s ->
            values(s).fluentPut("issender", false).remove("costcentergroup")));
    }

    @Test
    public void standardOverlappingAnEnteredOneIsRefused() {
        // Only a stored standard in status B overlaps. The same org, manufacturing org and cost
        // centre in status A does not block the save.
        String stored = "[{\"id\": 200, \"billno\": \"MFA-0\", \"appnum\": \"sca\", \"org\": 1, \"manuorg\": 2, \"costcenter\": 60, \"billstatus\": \"%s\"}]";
        assertEquals(refusal("保存失败，当前核算组织+生产组织+成本中心【CC01/Basic workshop】组合下已经维护了制造费用分配标准。"), errors(s ->
            s.getJSONObject("data").put("sca_mfgfeeallocstdnew", JSON.parseArray(String.format(stored, "B")))));
        assertEquals(Collections.emptyList(), errors(s ->
            s.getJSONObject("data").put("sca_mfgfeeallocstdnew", JSON.parseArray(String.format(stored, "A")))));
    }

    @Test
    public void entryRowsNeedTheirLineItemAndStandard() {
        // isexpense switches what an entry row needs: without it, the sub-element and driver; with
        // it, the expense item. Row numbers in the messages are 1-based.
        assertEquals(refusal("保存失败。请维护第1行成本子要素/分配标准。"), errors(s -> entry(s, 0).remove("costdriver")));
        assertEquals(refusal("保存失败。请维护第1行费用项目/分配标准。"), errors(s -> {
            values(s).put("isexpense", true);
            entry(s, 0).remove("expenseitem");
        }));
    }

    @Test
    public void subElementAndBeneficiaryMayNotRepeat() {
        // The added row's sub-element 90 repeats an existing one. A repeated beneficiary cost
        // centre 61 names both rows, 1 and 2, in its message.
        assertEquals(refusal("引入失败。成本子要素维护重复。"), errors(s ->
            values(s).getJSONArray("entryentity").add(JSON.parseObject("{\"subelement\": {\"id\": 90}, \"costdriver\": {\"id\": 95}}"))));
        assertEquals(refusal("分配标准设置第1行费用项目【E01】对应的收益方第【1，2】行成本中心重复，请确认。\n"), errors(s ->
            entry(s, 0).getJSONArray("subentryentity").add(JSON.parseObject("{\"benefcostcenter\": {\"id\": 61}}"))));
    }

    @Test
    public void submitAndAuditNeedTheCentreMappedToAProductionOrg() {
        // Cost centre 62 has no production-org mapping, yet saving still passes. Submit and audit
        // are refused with their own prefixes, while submit with the mapped centre passes.
        Consumer<JSONObject> unmapped = s -> entry(s, 0).getJSONArray("subentryentity").getJSONObject(0)
            .put("benefcostcenter", JSON.parseObject("{\"id\": 62}"));
        assertEquals(Collections.emptyList(), errors(unmapped));
        assertEquals(refusal("提交失败。成本中心【CC03/Repair】未维护成本中心与生产组织对应表，请先维护对应表。"), errors(unmapped.andThen(s ->
            s.put("events", JSON.parseArray("[{\"type\": \"operation\", \"key\": \"submit\"}]")))));
        assertEquals(refusal("审核失败。成本中心【CC03/Repair】未维护成本中心与生产组织对应表，请先维护对应表。"), errors(unmapped.andThen(s ->
            s.put("events", JSON.parseArray("[{\"type\": \"operation\", \"key\": \"audit\"}]")))));
        assertEquals(Collections.emptyList(), errors(s -> s.put("events", JSON.parseArray("[{\"type\": \"operation\", \"key\": \"submit\"}]"))));
    }
}
