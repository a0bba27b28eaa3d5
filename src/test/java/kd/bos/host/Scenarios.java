package kd.bos.host;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Test support: runs a scenario from src/test/resources/scenarios through the runner and reads its output. */
public final class Scenarios {
    private Scenarios() {
    }

    public static JSONObject load(String name) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(Scenarios.class.getResource("/scenarios/" + name).toURI()));
            return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static JSONObject run(JSONObject scenario) {
        return JSON.parseObject(Json.print(new Runner(scenario).run()));
    }

    public static JSONObject run(String name) {
        return run(name, s -> { });
    }

    /** Runs a scenario after a change to it. */
    public static JSONObject run(String name, Consumer<JSONObject> change) {
        JSONObject scenario = load(name);
        change.accept(scenario);
        return run(scenario);
    }

    /** The page a run showed first, opened with the given plug-in as the host opens it (by its show parameter), on the
     * data that run left: the seeded records, with those it inserted or updated in place of them. */
    public static JSONObject openShown(JSONObject scenario, JSONObject out, String plugin) {
        JSONObject data = scenario.getJSONObject("data");
        JSONObject changes = out.getJSONObject("changes");
        for (String entity : changes.keySet()) {
            JSONArray rows = data.containsKey(entity) ? data.getJSONArray(entity) : new JSONArray();
            for (String kind : new String[]{"updated", "inserted"}) {
                for (Object record : changes.getJSONObject(entity).getJSONArray(kind) == null ? new JSONArray()
                    : changes.getJSONObject(entity).getJSONArray(kind)) {
                    rows.removeIf(r -> ((JSONObject) r).get("id").equals(((JSONObject) record).get("id")));
                    rows.add(record);
                }
            }
            data.put(entity, rows);
        }
        JSONObject shown = (JSONObject) at(out, "view.formsShown.0");
        scenario.remove("events");
        scenario.put("form", new JSONObject().fluentPut("entity", shown.get("formId")).fluentPut("kind", "bill")
            .fluentPut("status", shown.get("status")).fluentPut("pk", shown.get("pkId")).fluentPut("customParams", shown.get("customParams"))
            .fluentPut("plugins", new JSONArray().fluentAdd(plugin)));
        return run(scenario);
    }

    /** A value at a dotted path of the output; numbers in the path index arrays. */
    public static Object at(Object node, String path) {
        for (String part : path.split("\\.")) {
            if (node instanceof JSONArray) {
                node = ((JSONArray) node).get(Integer.parseInt(part));
            } else if (node instanceof JSONObject) {
                node = ((JSONObject) node).get(part);
            } else {
                return null;
            }
        }
        return node;
    }

    /** The DataSets the last run left open (a stand-in DataSet is a table until it is closed), by the name its query gave. */
    public static List<String> openDataSets(String nameEnd) {
        List<String> open = new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<Object[]> tables = (List<Object[]>) H2DataSets.query(
            "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '" + H2DataSets.SCHEMA + "'")[1];
        for (Object[] table : tables) {
            if (((String) table[0]).endsWith(nameEnd.replaceAll("[^A-Za-z0-9_]", "_"))) {
                open.add((String) table[0]);
            }
        }
        return open;
    }

    public static String text(Object node, String path) {
        Object v = at(node, path);
        return v == null ? null : v.toString();
    }
}
