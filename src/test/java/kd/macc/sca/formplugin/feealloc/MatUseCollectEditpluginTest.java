/*
 * Runs the material use collection bill scenario and checks, through the returned view and
 * changes, four things. These are the picker (F7) limits, field values and enabled states after
 * field changes, the unaudit confirmation, and trace-up. The run helper replaces the fixture's
 * whole event list with a given JSON array and then applies a further change. This lets a test
 * drive a short, specific event sequence while still editing the data or form. Tests that need the
 * fixture's full sequence call Scenarios.run directly.
 */
package kd.macc.sca.formplugin.feealloc;

import static java.util.Arrays.asList;
import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** L6: the material use collection bill - F7 limits, params, field changes, the unaudit confirm and trace up. */
public class MatUseCollectEditpluginTest {

    /**
     * The events are set before the change runs, so the change can still alter data and form but
     * sees the new event list.
     */
    private static JSONObject run(String events, Consumer<JSONObject> change) {
        return Scenarios.run("mat-use-collect-bill.json", s -> {
            s.put("events", JSON.parseArray(events));
            change.accept(s);
        });
    }

    @Test
    public void pickersAreLimitedAndFieldChangesFillTheRow() {
        JSONObject out = Scenarios.run("mat-use-collect-bill.json");
        // The f7 indexes follow the order in which the fixture's events open pickers, and each
        // rows list holds the ids left after the plugin's limits.
        assertEquals(asList(301), at(out, "view.f7.0.rows"));
        assertEquals(asList(102), at(out, "view.f7.1.rows"));
        assertEquals(asList(501), at(out, "view.f7.2.rows"));
        assertEquals(asList(601), at(out, "view.f7.3.rows"));
        // The fourth picker also receives isShowAllNoOrg, as the string "true" rather than a
        // boolean.
        assertEquals("true", at(out, "view.f7.3.customParams.isShowAllNoOrg"));
        assertEquals(asList(621), at(out, "view.f7.4.rows"));
        assertEquals(asList(631), at(out, "view.f7.5.rows"));
        assertEquals(asList(661, 662), at(out, "view.f7.6.rows"));
        // The eighth picker is limited by a filter on material 601 instead of by a row list.
        assertEquals("material = 601", at(out, "view.f7.7.filters.0"));
        // a bill out of an outbound import is locked; the manufacturing org shows for the multi-factory org
        assertEquals(false, at(out, "view.enabled.warehouse"));
        assertEquals(true, at(out, "view.visible.manuorg"));
        JSONObject row0 = (JSONObject) at(out, "view.model.entryentity.0");
        JSONObject row1 = (JSONObject) at(out, "view.model.entryentity.1");
        // The quantity is read with getString, so it compares as text "7.5" whatever numeric type
        // the model holds.
        assertEquals("7.5", row0.getString("qty"));
        // Row 0's location is cleared and locked.
        assertNull(row0.get("location"));
        assertEquals(false, at(out, "view.enabled.location#0"));
        // Row 1 gets unit 11 and track number 632. Its material version and lot code rule stay
        // editable, while its auxiliary property is locked.
        assertEquals(11, row1.get("unit"));
        assertEquals(asList(true, false, true),
            asList(at(out, "view.enabled.matversion#1"), at(out, "view.enabled.auxpty#1"), at(out, "view.enabled.lotcoderule#1")));
        assertEquals(632, row1.get("tracknumber"));
    }

    @Test
    public void paramsSetAndLockTheFieldsOfANewBillAndItsCostCentrePickerKeepsToTheOrgCachedOnOpening() {
        // The new bill has no cache and no pk, and status ADDNEW. The org, manuorg and costcenter
        // params are passed as strings. Cost center 303 is added under manuorg 102 but account org
        // 201.
        JSONObject out = run("[{\"type\":\"open\"},{\"type\":\"f7\",\"key\":\"costcenter\",\"entity\":\"bos_costcenter\"}]", s -> {
            s.getJSONObject("data").getJSONArray("bos_costcenter").add(JSON.parseObject("{\"id\": 303, \"accountorg\": 201, \"manuorg\": 102}"));
            JSONObject form = s.getJSONObject("form");
            form.remove("cache");
            form.remove("pk");
            form.put("status", "ADDNEW");
            form.put("customParams", JSON.parseObject("{\"org\":\"101\",\"manuorg\":\"102\",\"costcenter\":\"301\"}"));
        });
        // The string params arrive in the model as numeric ids 101, 102 and 301.
        assertEquals(asList(101, 102, 301), asList(at(out, "view.model.org"), at(out, "view.model.manuorg"), at(out, "view.model.costcenter")));
        assertEquals(asList(false, false), asList(at(out, "view.enabled.manuorg"), at(out, "view.enabled.costcenter")));
        assertEquals("MANUALENTER", at(out, "view.model.source"));
        assertEquals("sca", at(out, "view.model.appnum"));
        // The org is cached as the string "101" when the bill opens.
        assertEquals("101", at(out, "view.cache.org"));
        // Cost center 303 is left out: its account org 201 differs from the cached org 101.
        assertEquals(asList(301), at(out, "view.f7.0.rows"));
    }

    @Test
    public void unauditOfAnAllocatedBillAsksFirstAndUnauditsOnYes() {
        // The events are open, unaudit, then a Yes answer to the isDelete confirmation.
        JSONObject out = run("[{\"type\":\"open\"},{\"type\":\"operation\",\"key\":\"unaudit\"},"
            + "{\"type\":\"confirm\",\"callBackId\":\"isDelete\",\"result\":\"Yes\"}]", s -> { });
        assertEquals("材料耗用归集单：MU-1已经进行分配，反审核会删除分配结果。确认反审核 ?", at(out, "view.confirms.0.message"));
        // The bill returns to status "A".
        assertEquals("A", at(out, "changes.sca_matusecollect.updated.0.billstatus"));
        assertEquals("反审核成功。", at(out, "view.notifications.0.message"));
        // The unaudit operation is followed by a refresh.
        assertEquals(asList("unaudit", "refresh"), at(out, "view.operations"));
    }

    @Test
    public void unauditWithoutOpenAllocationsRunsAtOnceAndNoAnswerKeepsTheBill() {
        // With the first allocation row's allocstatus set to "0", no confirmation appears and the
        // unaudit applies at once.
        JSONObject out = run("[{\"type\":\"open\"},{\"type\":\"operation\",\"key\":\"unaudit\"}]",
            s -> s.getJSONObject("data").getJSONArray("sca_matalloc").getJSONObject(0).put("allocstatus", "0"));
        assertNull(at(out, "view.confirms"));
        assertEquals("A", at(out, "changes.sca_matusecollect.updated.0.billstatus"));
        // Answering No to the same confirmation leaves no sca_matusecollect entry in the changes.
        out = run("[{\"type\":\"open\"},{\"type\":\"operation\",\"key\":\"unaudit\"},"
            + "{\"type\":\"confirm\",\"callBackId\":\"isDelete\",\"result\":\"No\"}]", s -> { });
        assertNull(at(out, "changes.sca_matusecollect"));
    }

    @Test
    public void traceUpOpensTheSourceBillOnlyForImportedBills() {
        JSONObject out = run("[{\"type\":\"open\"},{\"type\":\"itemClick\",\"key\":\"bar_traceup\"}]", s -> { });
        // Trace-up opens the production order form with pk 771 as a string.
        assertEquals("im_mdc_mftproorder", at(out, "view.formsShown.0.formId"));
        assertEquals("771", at(out, "view.formsShown.0.pkId"));
        out = run("[{\"type\":\"open\"},{\"type\":\"itemClick\",\"key\":\"bar_traceup\"}]",
            s -> s.getJSONObject("data").getJSONArray("sca_matusecollect").getJSONObject(0).remove("sourcebillid"));
        assertEquals("该单据不是从内部系统引入，不能上查。", at(out, "view.notifications.0.message"));
        assertNull(at(out, "view.formsShown"));
    }
}
