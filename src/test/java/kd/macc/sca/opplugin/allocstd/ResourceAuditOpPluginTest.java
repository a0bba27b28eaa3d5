/*
 * Runs the resource use audit scenario and checks two results: the errors reported per refused
 * bill, and the absorb bills created for the audited ones. The absorbs helper turns each inserted
 * absorb bill into one comparable line of element, quantity, unit price and amount. The updated
 * helper lists the audited bill ids in order. Variants edit periods, cost type links, orgs or app
 * numbers through data before the run, to show how each bill is checked and priced on its own.
 */
package kd.macc.sca.opplugin.allocstd;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** L2: auditing resource use bills refuses those without cost type or price, and creates priced, audited absorb bills. */
public class ResourceAuditOpPluginTest {

    /**
     * This returns the live fixture record, so callers can edit it before the run.
     */
    private static JSONObject data(JSONObject s, String entity, int index) {
        return s.getJSONObject("data").getJSONArray(entity).getJSONObject(index);
    }

    /** Each absorb bill as "billno/costaccount: element qty x price = amount; ...". */
    private static List<String> absorbs(JSONObject out) {
        List<String> lines = new ArrayList<>();
        JSONArray inserted = (JSONArray) at(out, "changes.sca_resourceabsorb.inserted");
        // When nothing is inserted the loop runs over an empty array and the list stays empty.
        for (Object o : inserted == null ? new JSONArray() : inserted) {
            JSONObject bill = (JSONObject) o;
            StringBuilder line = new StringBuilder(bill.getString("billno") + "/" + bill.get("costaccount") + ":");
            for (Object e : bill.getJSONArray("entryentity")) {
                JSONObject row = (JSONObject) e;
                // A row prints as, for example, " 861 1.5x30=45", meaning element 861, quantity
                // 1.5, unit price 30 and amount 45.
                line.append(" ").append(row.get("element")).append(" ").append(row.get("qty")).append("x")
                    .append(row.get("unitprice")).append("=").append(row.get("amount"));
            }
            lines.add(line.toString());
        }
        return lines;
    }

    private static List<Object> updated(JSONObject out) {
        List<Object> ids = new ArrayList<>();
        // The ids come in the order the audit updated the resource use bills.
        for (Object bill : (JSONArray) at(out, "changes.sca_resourceuse.updated")) {
            ids.add(((JSONObject) bill).get("id"));
        }
        return ids;
    }

    private static JSONObject run(Consumer<JSONObject> change) {
        return Scenarios.run("resource-use-audit.json", change);
    }

    @Test
    public void auditCreatesAbsorbBillsPerRowPricedByCalcBasisAndRefusesAResourceWithoutPrice() {
        JSONObject out = run(s -> { });
        // One bill is refused for lacking a price, and the others are still audited.
        assertEquals(asList("当前单据对应的资源未维护资源标准费用价目表，审核失败。"), at(out, "view.operationResults.0.errors"));
        // Bill 44 is the refused one, so only 41 to 43 are updated.
        assertEquals(asList(41, 42, 43), updated(out));
        // minutes, seconds and hours converted to the price's hours; a row without hours gets none; actual use; batches;
        // the outsourced-work element prices its attached element by amount; only the account whose period has begun
        assertEquals(asList(
            "RU-1-1/201: 861 1.5x30=45 863 1.5x5=7.5",
            "RU-1-2/201: 861 0.0277777778x30=0.83 863 0.0277777778x5=0.14",
            "RU-1-4/201: 861 2x30=60 863 2x5=10",
            "RU-2-1/201: 861 4x12=48",
            "RU-3-1/201: 90001 2x100=200 863 2x7=14"), absorbs(out));
        JSONObject first = (JSONObject) at(out, "changes.sca_resourceabsorb.inserted.0");
        // The first absorb bill is already audited ("C"). It takes period 231 and currency 221,
        // points back to bill 41 and entry 411, and has auditor 7.
        assertEquals("C", first.get("billstatus"));
        assertEquals(231, first.get("period"));
        assertEquals(221, first.get("currency"));
        assertEquals(41, first.get("sourcebill"));
        assertEquals(411, first.get("sourcebillentry"));
        assertEquals(7, first.get("auditor"));
    }

    @Test
    public void eachCostAccountInItsPeriodGetsItsBillsInItsCurrencyPrecision() {
        // Once the second period has begun, each bill is priced for both accounts and the list
        // grows to 10 lines.
        JSONObject out = run(s -> data(s, "bd_period", 1).put("begindate", "2024-03-01"));
        List<String> lines = absorbs(out);
        assertEquals(10, lines.size());
        // Account 202's currency keeps three decimals, so 0.0277777778x30 gives 0.833 where
        // account 201 gives 0.83.
        assertEquals("RU-1-2/202: 861 0.0277777778x30=0.833 863 0.0277777778x5=0.139", lines.get(4));
    }

    @Test
    public void anOrgWithoutCostTypeRefusesAllAndBillsOfAnotherAppAreNotPriced() {
        // Unlinking the org from its cost type refuses all 4 bills, and no bill is updated.
        JSONObject out = run(s -> data(s, "cal_bd_costtypeorg", 0).put("calorg", 999));
        assertEquals(4, ((List<?>) at(out, "view.operationResults.0.errors")).size());
        assertEquals("当前单据对应的核算组织未关联成本类型，审核失败。", at(out, "view.operationResults.0.errors.0"));
        assertNull(at(out, "changes.sca_resourceuse"));
        out = run(s -> {
            for (Object bill : s.getJSONObject("data").getJSONArray("sca_resourceuse")) {
                ((JSONObject) bill).put("appnum", "aca");
            }
        });
        assertEquals(asList(), at(out, "view.operationResults.0.errors"));
        // With every bill in app "aca", none is checked or priced. All four are updated without
        // any absorb bill.
        assertEquals(asList(41, 42, 43, 44), updated(out));
        assertNull(at(out, "changes.sca_resourceabsorb"));
    }

    @Test
    public void eachBillIsCheckedAndPricedByItsOwnAppAndOrg() {
        // RU-2 belongs to the second org (cost account 203), RU-3 to an org without cost type
        JSONObject out = run(s -> {
            data(s, "sca_resourceuse", 1).put("org", 102);
            data(s, "sca_resourceuse", 2).put("org", 103);
        });
        // The errors are RU-3's missing cost type, then the missing price.
        assertEquals(asList("当前单据对应的核算组织未关联成本类型，审核失败。", "当前单据对应的资源未维护资源标准费用价目表，审核失败。"),
            at(out, "view.operationResults.0.errors"));
        // RU-2 is now priced under account 203, the second org's account.
        assertEquals(asList("RU-1-1/201", "RU-1-2/201", "RU-1-4/201", "RU-2-1/203"), absorbs(out).stream().map(l -> l.split(":")[0]).collect(toList()));
        // The fourth absorb bill keeps org 102.
        assertEquals(102, at(out, "changes.sca_resourceabsorb.inserted.3.org"));
        // a first bill of another app leaves the later bills checked and priced
        out = run(s -> data(s, "sca_resourceuse", 0).put("appnum", "aca"));
        // RU-1 in app "aca" is skipped. RU-2 and RU-3 are still priced, and the later bill's price
        // error remains.
        assertEquals(asList("当前单据对应的资源未维护资源标准费用价目表，审核失败。"), at(out, "view.operationResults.0.errors"));
        assertEquals(asList("RU-2-1/201: 861 4x12=48", "RU-3-1/201: 90001 2x100=200 863 2x7=14"), absorbs(out));
    }
}
