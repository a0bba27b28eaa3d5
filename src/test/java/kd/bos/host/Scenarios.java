package kd.bos.host;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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

    public static String text(Object node, String path) {
        Object v = at(node, path);
        return v == null ? null : v.toString();
    }
}
