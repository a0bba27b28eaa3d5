/*
 * Runs the fee import scheme save scenario and checks two things: the refusals its checks bring,
 * and what the saved row holds in assgrp and accountbook. errors applies one edit, runs the
 * scenario and returns the first operation result's errors. The unedited scenario is an Excel
 * scheme that saves cleanly.
 */
package kd.macc.sca.opplugin.feealloc;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** L7: saving a fee import scheme checks its fixed values and production org, and turns imported account groups into ids. */
public class MfgFeeImpSchSavePluginTest {

    private static final String SCENARIO = "mfgfee-impsch-save.json";

    private static JSONObject values(JSONObject s) {
        return s.getJSONObject("form").getJSONObject("values");
    }

    private static JSONObject row(JSONObject s) {
        return values(s).getJSONArray("entryentity").getJSONObject(0);
    }

    private static Object errors(Consumer<JSONObject> change) {
        return at(Scenarios.run(SCENARIO, change), "view.operationResults.0.errors");
    }

    @Test
    public void excelSchemeIsSavedWithAccountGroupIdsAndBook() {
        JSONObject out = Scenarios.run(SCENARIO);
        assertEquals(Collections.emptyList(), at(out, "view.operationResults.0.errors"));
        // The account groups are stored as JSON keyed by field, each value a list of ids held as
        // strings.
        assertEquals("{\"f0001\":[\"60\",\"61\"],\"f0002\":[\"70\"]}", at(out, "changes.sca_mfgfeeimpsch.inserted.0.assgrp"));
        assertEquals(20, at(out, "changes.sca_mfgfeeimpsch.inserted.0.accountbook"));
    }

    @Test
    public void fixedValuesAndProductionOrgAreChecked() {
        assertEquals(Collections.singletonList("保存失败。费用项目取值为固定值时，费用项目为必录项。"), errors(s -> row(s).remove("expenseitem")));
        assertEquals(Collections.singletonList("保存失败。成本中心取值为固定值时，成本中心为必录项。"), errors(s -> row(s).remove("costcenter")));
        // Cost centre type "0" takes the cost centre out of the fixed-value check, so removing it
        // passes.
        assertEquals(Collections.emptyList(), errors(s -> row(s).fluentPut("costcentertype", "0").remove("costcenter")));
        // every row is checked, and a scheme without rows saves
        assertEquals(Collections.singletonList("保存失败。费用项目取值为固定值时，费用项目为必录项。"),
            errors(s -> values(s).getJSONArray("entryentity").add(JSON.parseObject("{\"expenseitemtype\": \"1\"}"))));
        assertEquals(Collections.emptyList(), errors(s -> values(s).put("entryentity", new JSONArray())));
        // Without perm_user data the production-org check fails. With multi-factory off on the
        // org, the same data passes, so the check applies only under multi-factory.
        assertEquals(Collections.singletonList("保存失败。请检查1.录入的生产组织是否有生产职能；2.核算组织与生产组织是否有委托关系；3.是否有录入的生产组织的权限。"),
            errors(s -> s.getJSONObject("data").remove("perm_user")));
        assertEquals(Collections.emptyList(), errors(s -> {
            s.getJSONObject("data").remove("perm_user");
            s.getJSONObject("data").getJSONArray("bos_org").getJSONObject(0).put("enablemulfactory", false);
        }));
    }

    @Test
    public void submitRefusalsStartWithTheSubmitFailure() {
        assertEquals(Collections.singletonList("提交失败。费用项目取值为固定值时，费用项目为必录项。"), errors(s -> {
            row(s).remove("expenseitem");
            // Setting both the operation and the event key to submit changes the message prefix to
            // the submit one.
            s.getJSONArray("operations").getJSONObject(0).put("operation", "submit");
            s.put("events", JSON.parseArray("[{\"type\": \"operation\", \"key\": \"submit\"}]"));
        }));
    }

    @Test
    public void accountGroupsAreKeptOnlyForExcelSchemesWithDimensionsOnTheirAccounts() {
        // A manual scheme keeps the entered text unconverted and gets no account book.
        JSONObject manual = Scenarios.run(SCENARIO, s -> values(s).put("addtype", "manual"));
        assertEquals("coscenter:01,02,09;prodept:103;other:1;bad", at(manual, "changes.sca_mfgfeeimpsch.inserted.0.assgrp"));
        assertEquals(null, at(manual, "changes.sca_mfgfeeimpsch.inserted.0.accountbook"));
        // With account 32 as the only account view, no dimension applies: assgrp is emptied, but
        // the book is still set.
        JSONObject noDimensions = Scenarios.run(SCENARIO, s -> values(s).put("accountviews", JSON.parseArray("[{\"fbasedataid\": {\"id\": 32}}]")));
        assertEquals("", at(noDimensions, "changes.sca_mfgfeeimpsch.inserted.0.assgrp"));
        assertEquals(20, at(noDimensions, "changes.sca_mfgfeeimpsch.inserted.0.accountbook"));
    }

    @Test
    public void bookFallsBackToTheCostAccountWhenTheOrgHasNone() {
        // Moving gl_accountbook to org 9 leaves the scheme's org without a book, yet book 20 is
        // still set.
        JSONObject out = Scenarios.run(SCENARIO, s -> s.getJSONObject("data").getJSONArray("gl_accountbook").getJSONObject(0).put("org", 9));
        assertEquals(20, at(out, "changes.sca_mfgfeeimpsch.inserted.0.accountbook"));
    }
}
