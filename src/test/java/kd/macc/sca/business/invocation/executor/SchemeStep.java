/*
 * Builds the single-step runs shared by the executor tests: run loads autoexec-step.json, rewrites
 * the first step's business type and operation number, then applies the caller's change, while the
 * other members supply such changes or read results back. Changes compose with Consumer.andThen,
 * so a later change overrides what an earlier one put.
 */
package kd.macc.sca.business.invocation.executor;

import static kd.bos.host.Scenarios.at;

import java.util.Arrays;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenarios;

/** Test support: runs scheme 61 of autoexec-step.json with one step (business type, operation) and reads what it left. */
final class SchemeStep {
    private SchemeStep() {
    }

    static JSONObject run(String businessType, String oper, Consumer<JSONObject> change) {
        return Scenarios.run("autoexec-step.json", s -> {
            // Only the first entry line of the first scheme is rewritten; other steps keep the
            // values in the scenario file.
            JSONObject step = scheme(s).getJSONArray("entryentity").getJSONObject(0);
            step.put("businesstype", businessType);
            step.getJSONObject("autoexecoper").put("number", oper);
            // The caller's change runs after the step fields are set, so it can override them as
            // well.
            change.accept(s);
        });
    }

    static JSONObject scheme(JSONObject s) {
        return s.getJSONObject("data").getJSONArray("sca_autoexecsheme").getJSONObject(0);
    }

    /** The scheme's answer for a remote call, e.g. "cad.costObjectService.importCostObject". */
    static Consumer<JSONObject> answer(String key, String answerJson) {
        return s -> {
            // The services object is created on first use so several answers can be chained; a
            // second answer for the same key replaces the first.
            if (!s.containsKey("services")) {
                s.put("services", new JSONObject());
            }
            s.getJSONObject("services").put(key, JSON.parse(answerJson));
        };
    }

    /**
     * Clearing orgentry leaves the scheme without any org rows.
     */
    static final Consumer<JSONObject> NO_ORGS = s -> scheme(s).put("orgentry", new JSONArray());
    /**
     * Emptying perm_user removes every user-to-org permission in the data.
     */
    static final Consumer<JSONObject> NO_PERM = s -> s.getJSONObject("data").put("perm_user", new JSONArray());
    static final Consumer<JSONObject> MULTI_FACTORY = s -> s.getJSONObject("data").getJSONArray("bos_org").getJSONObject(0).put("enablemulfactory", true);

    static Consumer<JSONObject> app(String app) {
        return s -> {
            // Index 3 of the call's args carries the app, and the scheme's appnum is set to match,
            // so both agree for the aca and eca steps.
            s.getJSONObject("call").getJSONArray("args").set(3, app);
            scheme(s).put("appnum", app);
        };
    }

    static Consumer<JSONObject> locked(String... keys) {
        // The list replaces any earlier locks, so only the keys of the last locked change are
        // held.
        return s -> s.put("locks", Arrays.asList(keys));
    }

    /** The saved scheme log. */
    static JSONObject log(JSONObject out) {
        return (JSONObject) at(out, "changes.sca_schemelog.inserted.0");
    }

    /** The text of the step's log line. */
    static String detail(JSONObject out) {
        // Reads the first entry line of the first inserted log, the line of the one step under
        // test.
        return Scenarios.text(out, "changes.sca_schemelog.inserted.0.entryentity.0.detail");
    }
}
