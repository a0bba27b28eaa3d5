/*
 * Runs the cost-confirm and cost-unconfirm scenarios. It checks the list order, the prompts, the
 * operations recorded and the detail report opened from a hyperlink. In the confirm scenario,
 * event index 2 answers the prompt. A Yes reruns op_confirm and then refreshes the list; a No
 * leaves only the first attempt and no data changes. Unconfirm picks its prompt from the data, as
 * the third test shows: a later confirmed period appends a warning to the base tip, voucherless
 * difference bills get the base tip alone, and a vouchered one gets no prompt.
 */
package kd.macc.sca.formplugin.calc;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The cost confirmation list's order, its confirm and unconfirm prompts and answers, and the link to the detail report. */
public class CostConfirmListPluginTest {
    /**
     * Base unconfirm prompt; the later-period case appends further text to it.
     */
    private static final String UNCONFIRM_TIP = "成本反确认后，系统将设置成本核算对象为未结算状态，并删除关联的完工结算差异单。";

    /**
     * Returns the bill at index in the named entity's data array, so a test can edit the data
     * before the run.
     */
    private static JSONObject bill(JSONObject s, String entity, int index) {
        return s.getJSONObject("data").getJSONArray(entity).getJSONObject(index);
    }

    @Test
    public void confirmAsksFirstAndYesRerunsRefreshesAndTheLinkOpensTheDetailReport() {
        JSONObject out = Scenarios.run("cost-confirm.json");
        // Expected list order: 852, 850, 851.
        assertEquals(Arrays.asList(852, 850, 851), at(out, "view.listRows"));
        assertEquals("成本确认后，系统将设置成本核算对象为已结算状态，并生成完工结算差异单。", at(out, "view.confirms.0.message"));
        // Only one prompt: the rerun after Yes does not ask again.
        assertEquals(1, ((List<?>) at(out, "view.confirms")).size());
        // The first op_confirm stops at the prompt, the Yes answer runs it again, and the list
        // then refreshes.
        assertEquals(Arrays.asList("op_confirm", "op_confirm", "refresh"), at(out, "view.operations"));
        assertEquals(Boolean.TRUE, at(out, "view.operationResults.0.success"));

        assertEquals("sca_calcdetailitemprt", at(out, "view.formsShown.0.formId"));
        assertEquals("MainNewTabPage", at(out, "view.formsShown.0.showType"));
        JSONObject params = (JSONObject) at(out, "view.formsShown.0.customParams");
        assertEquals(100, params.getIntValue("org"));
        assertEquals(501, params.getIntValue("period"));
        assertEquals(300, params.getIntValue("costcenter"));
        assertEquals(700, params.getIntValue("costobject"));
        assertEquals("B", params.getString("bizstatus"));
        assertEquals(Boolean.TRUE, params.get("fromCostConfirm"));
        assertEquals("HyperLink", params.getString("source"));
    }

    @Test
    public void noRunsNothingAndConfirmedRowsRunWithoutAsking() {
        // Answering No at event index 2 leaves only the first op_confirm and writes nothing.
        JSONObject no = Scenarios.run("cost-confirm.json", s -> s.getJSONArray("events").getJSONObject(2).put("result", "No"));
        assertEquals(Arrays.asList("op_confirm"), at(no, "view.operations"));
        assertEquals(new JSONObject(), no.getJSONObject("changes"));

        JSONObject confirmed = Scenarios.run("cost-confirm.json", s -> {
            // With the first bill already confirmed (B) and the answer event removed, no prompt
            // appears, and the operation fails with a duplicate-confirmation error naming CC-850.
            bill(s, "sca_costconfirm", 0).put("bizstatus", "B");
            s.getJSONArray("events").remove(2);
        });
        assertNull(at(confirmed, "view.confirms"));
        assertEquals(Arrays.asList("成本确认单【CC-850】已确认，不能重复确认。"), at(confirmed, "view.operationResults.0.errors"));
        assertEquals(Arrays.asList("op_confirm"), at(confirmed, "view.operations"));
    }

    @Test
    public void unconfirmWarnsOfALaterConfirmedPeriodOrElseOfVoucherlessBills() {
        JSONObject later = Scenarios.run("cost-unconfirm.json");
        // The base tip followed by the later-period warning.
        assertEquals(UNCONFIRM_TIP + "检测到有成本核算对象存在未来期间的成本确认单，反确认将同步删除未来期间的成本确认单，请确认是否继续。",
            at(later, "view.confirms.0.message"));
        assertEquals(Arrays.asList("op_unconfirm", "op_unconfirm", "refresh"), at(later, "view.operations"));

        // With the second bill set to A, the later-period warning goes and only the base tip
        // remains.
        JSONObject voucherless = Scenarios.run("cost-unconfirm.json", s -> bill(s, "sca_costconfirm", 1).put("bizstatus", "A"));
        assertEquals(UNCONFIRM_TIP, at(voucherless, "view.confirms.0.message"));

        JSONObject vouchered = Scenarios.run("cost-unconfirm.json", s -> {
            bill(s, "sca_costconfirm", 1).put("bizstatus", "A");
            // Also giving the first difference bill a voucher removes the prompt. The answer event
            // is dropped, so only one op_unconfirm is recorded.
            bill(s, "sca_finishdiffbill", 0).put("vouchernum", "V-01");
            s.getJSONArray("events").remove(1);
        });
        assertNull(at(vouchered, "view.confirms"));
        assertEquals(Arrays.asList("op_unconfirm"), at(vouchered, "view.operations"));
    }
}
