/*
 * Opens the finish-calc-end scenario and checks the result page's labels, panel visibility and the
 * forms its buttons open. The page reads its settings from custparam, JSON text inside the form's
 * custom parameters. A calc error hides the success panels. Calc type 1 hides the unabsorbed-fee
 * button, shows cost confirmation and opens the all-item report with status B. Replacing perm_user
 * with a single row for user 7 on org 101 gives a permission notice instead of a report.
 */
package kd.macc.sca.formplugin.calc;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** The finish result page: counts, unabsorbed cost centres and objects, panels, and each button's report. */
public class FinishCalEndEditPluginTest {

    /**
     * custparam is JSON text, so it is parsed, changed in one key and serialised back. The events
     * array is replaced, not appended to.
     */
    private static JSONObject withCustParam(String key, Object value, String events) {
        return Scenarios.run("finish-calc-end.json", s -> {
            JSONObject params = s.getJSONObject("form").getJSONObject("customParams");
            JSONObject cust = JSON.parseObject(params.getString("custparam"));
            cust.put(key, value);
            params.put("custparam", cust.toJSONString());
            s.put("events", JSON.parseArray(events));
        });
    }

    @Test
    public void countsPanelsAndButtons() {
        JSONObject out = Scenarios.run("finish-calc-end.json");
        // Duration is shown as 2, with a minute unit in the label beside it.
        assertEquals("2", text(out, "view.controls.labtime.text"));
        assertEquals("分钟", text(out, "view.controls.labtimetext.text"));
        assertEquals("3", text(out, "view.controls.labsuccesscocount.text"));
        // unabsorbed rows without a voucher in the period: centres 300 and 301, objects 400 and 401
        assertEquals("2", text(out, "view.controls.labsuccesscountabsorb.text"));
        assertEquals("2", text(out, "view.controls.labsuccesscocountabsorb.text"));
        // Cost-centre names are each followed by a full-width semicolon, the last one included.
        assertEquals("Cutting；Assembly；", text(out, "view.controls.labcostcenter.text"));
        assertEquals(Boolean.FALSE, at(out, "view.visible.labelapfail"));
        // For the default calc type the cost-confirm button is hidden and panel 15 is not touched.
        assertEquals(Boolean.FALSE, at(out, "view.visible.btncostconfirm"));
        assertNull(at(out, "view.visible.flexpanelap15"));

        // Opened forms: calc record 970, a page keyed by calc record 960, the result report, the
        // unabsorbed report and the cost-confirm list.
        assertEquals("970", text(out, "view.formsShown.0.pkId"));
        assertEquals("960", text(out, "view.formsShown.1.customParams.calcrecordid"));
        assertEquals("sca_calcresultrpt", text(out, "view.formsShown.2.formId"));
        // Filter index 9 carries the business status: ALL here, B for calc type 1.
        assertEquals("fbizstatus", text(out, "view.formsShown.2.queryFilter.9.propName"));
        assertEquals("ALL", text(out, "view.formsShown.2.queryFilter.9.value"));
        // The unabsorbed report gets its parameters as JSON text under the
        // kd.macc.sca.common.rpt.UnabSorbCalcParam key.
        JSONObject unabsorb = JSON.parseObject(((JSONObject) at(out, "view.formsShown.3.customParams"))
            .getString("kd.macc.sca.common.rpt.UnabSorbCalcParam"));
        assertEquals("[501]", unabsorb.getString("periodIds"));
        assertEquals("sca_costconfirm", text(out, "view.formsShown.4.billFormId"));
        // The cost-confirm list is limited to the unabsorbed centres 300 and 301.
        assertEquals("costcenter in (300,301)", text(out, "view.formsShown.4.listFilters.0"));
    }

    @Test
    public void errorsHideTheSuccessPanelsAndOtherCalcTypesShowCostConfirm() {
        // calcError hides both success panels and leaves the failure label visible.
        JSONObject failed = withCustParam("calcError", true, "[{\"type\":\"open\"}]");
        assertEquals(Boolean.FALSE, at(failed, "view.visible.flexpanelap1"));
        assertEquals(Boolean.FALSE, at(failed, "view.visible.flexpanelap15"));
        assertNull(at(failed, "view.visible.labelapfail"));

        // Calc type 1 hides the unabsorbed-fee button and panel 15 and shows cost confirm. Its
        // detail button opens the all-item report.
        JSONObject wip = withCustParam("calcType", 1, "[{\"type\":\"open\"},{\"type\":\"click\",\"key\":\"btncalcdetcomp\"}]");
        assertEquals(Boolean.FALSE, at(wip, "view.visible.btnunabsorbfee"));
        assertEquals(Boolean.FALSE, at(wip, "view.visible.flexpanelap15"));
        assertNull(at(wip, "view.visible.btncostconfirm"));
        assertEquals("sca_calcallitemrpt", text(wip, "view.formsShown.0.formId"));
        assertEquals("B", text(wip, "view.formsShown.0.queryFilter.9.value"));
    }

    @Test
    public void aReportWithoutQueryPermissionIsNotOpened() {
        JSONObject out = Scenarios.run("finish-calc-end.json", s -> {
            // A single permission row, user 7 on org 101, does not grant query on the sub-report
            // in this data.
            s.getJSONObject("data").put("perm_user", JSON.parseArray("[{\"user\":7,\"org\":101}]"));
            s.put("events", JSON.parseArray("[{\"type\":\"open\"},{\"type\":\"click\",\"key\":\"btncalcdetsub\"}]"));
        });
        assertEquals("没有该报表的“查询”权限。", text(out, "view.notifications.0.message"));
        assertNull(at(out, "view.formsShown"));
    }
}
