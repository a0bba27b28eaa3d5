/*
 * Runs the task-running scenario with a check config of nine enabled items, ids 9301 to 9309, plus
 * seeded bills and standards. It then asserts the status each item wrote to the inserted
 * calculation report, fields of several inserted check details, and a counter in the updated task
 * record's nextpagepara.
 */
package kd.macc.sca.algox.task;

import static kd.bos.host.Scenarios.at;
import static kd.bos.host.Scenarios.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** Each check item of the check config, run by the progress page over the calculation's scope. */
public class CheckTaskTest {

    @Test
    public void eachCheckItemChecksItsBillsAndStandardsOverTheScope() {
        JSONObject out = Scenarios.run("task-running.json", s -> {
            JSONObject data = s.getJSONObject("data");
            JSONArray entries = new JSONArray();
            // Replaces any seeded check items, so only the nine created below exist.
            data.put("sca_checkitem", new JSONArray());
            for (int item = 9301; item <= 9309; item++) {
                // Each entry is enabled at check level 1 and points at the item record added on
                // the next line.
                entries.add(JSON.parseObject("{\"checkitem\":{\"id\":" + item + "},\"checklevel\":\"1\",\"enable\":true}"));
                data.getJSONArray("sca_checkitem").add(JSON.parseObject("{\"id\":" + item + ",\"name\":\"item" + item + "\"}"));
            }
            // The first check config gets these entries in place of whatever it had.
            data.getJSONArray("sca_checkconfig").getJSONObject(0).put("entryentity", entries);
            // planned bill of 401 for another material; only the Dec bill of cost centre 300 is unaudited
            data.getJSONArray("cad_plannedoutputbill").getJSONObject(2).put("material", 702);
            // Each extra bill differs from MU-1 in one field: MU-2 only by business date and MU-3
            // only by cost centre.
            data.put("sca_matusecollect", JSON.parseArray("[{\"billno\":\"MU-1\",\"org\":100,\"costcenter\":300,\"bizdate\":\"2026-12-05\",\"billstatus\":\"A\"},"
                + "{\"billno\":\"MU-2\",\"org\":100,\"costcenter\":300,\"bizdate\":\"2026-11-05\",\"billstatus\":\"A\"},"
                + "{\"billno\":\"MU-3\",\"org\":100,\"costcenter\":302,\"bizdate\":\"2026-12-05\",\"billstatus\":\"A\"}]"));
            // RU-1 is audited and uses two resources, and only one of them gets a rate in
            // cad_resourcerate below.
            data.put("sca_resourceuse", JSON.parseArray("[{\"billno\":\"RU-1\",\"org\":100,\"costcenter\":301,\"bizdate\":\"2026-12-06\","
                + "\"billstatus\":\"C\",\"entryentity\":[{\"resource\":1200},{\"resource\":1201}]}]"));
            data.put("cad_resourcerate", JSON.parseArray("[{\"resource\":1200}]"));
            data.put("sca_mfgfeebill", JSON.parseArray("[{\"billno\":\"MF-1\",\"org\":100,\"costcenter\":300,\"bizdate\":\"2026-12-07\",\"billstatus\":\"C\"}]"));
            // Covers centres 300 and 301; centre 302 appears only in MU-3.
            data.put("sca_proallocstd", JSON.parseArray("[{\"org\":100,\"billstatus\":\"C\",\"allocentry\":[{\"costcenter\":300},{\"costcenter\":301}]}]"));
            // Two standards for centres 300 and 301 that differ in effect date.
            data.put("sca_mfgfeeallocstdnew", JSON.parseArray("[{\"org\":100,\"billstatus\":\"C\",\"costcenter\":300,\"effectdate\":\"2026-01-01\"},"
                + "{\"org\":100,\"billstatus\":\"C\",\"costcenter\":301,\"effectdate\":\"2027-01-01\"}]"));
        });
        // The status string is built in entry order and compared position by position, so position
        // i stands for item 9301 plus i.
        JSONArray rows = (JSONArray) at(out, "changes.sca_calcreport.inserted.0.entryentity");
        StringBuilder statuses = new StringBuilder();
        for (Object row : rows) {
            statuses.append(((JSONObject) row).getString("dtstatus"));
        }
        // 9301 PO-5 unaudited, 9302 FO-3 unaudited, 9303 MU-1 (Nov and other centres are out of scope), 9304 and
        // 9305 audited, 9306 covered, 9307 the standard of 301 takes effect after the period, 9308 PO-3 is for
        // another material, 9309 resource 1201 has no rate
        assertEquals("333444333", statuses.toString());
        // Details appear only for the six items with status 3, in item order: index 2 is 9303, 3
        // is 9307, 4 is 9308 and 5 is 9309.
        JSONArray details = (JSONArray) at(out, "changes.sca_checkdetail.inserted");
        assertEquals("MU-1", at(details, "2.entryentity.0.billno"));
        assertEquals(301, at(details, "3.entryentity.0.costcenter"));
        assertEquals(401, at(details, "4.entryentity.0.costobject"));
        assertEquals("RU-1", at(details, "5.entryentity.0.billno"));
        // Only the unrated resource 1201 is listed, not 1200.
        assertEquals(1, ((JSONArray) at(details, "5.entryentity")).size());
        JSONObject next = JSON.parseObject(text(out, "changes.sca_taskrecord.updated.0.nextpagepara"));
        // Six matches the number of 3s in the status string.
        assertEquals(6, next.getIntValue("checkNoPassCount"));
        assertEquals(2, next.getIntValue("failCcCount"));
    }
}
