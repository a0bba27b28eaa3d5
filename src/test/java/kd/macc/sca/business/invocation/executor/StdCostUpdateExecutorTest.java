/*
 * Checks that the standard cost update step calls doUpdate with the scheme's org list and saves
 * its log with no entry lines, and that another operation makes no call.
 */
package kd.macc.sca.business.invocation.executor;

import static kd.bos.host.Scenarios.at;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/** The standard cost update of a scheme step sends the scheme's orgs and writes no log line. */
public class StdCostUpdateExecutorTest {

    @Test
    public void sendsTheOrgs() {
        JSONObject out = SchemeStep.run("sca_salorderstdcalclog_UPDATE", "STDCOSTUPDATE", s -> { });
        assertEquals("doUpdate", at(out, "calls.0.method"));
        // Same argument shape as the calc step: the org list [101] and a null.
        assertEquals(Arrays.asList(Arrays.asList(101), null), at(out, "calls.0.args"));
        assertEquals(Collections.emptyList(), at(out, "changes.sca_schemelog.inserted.0.entryentity"));
    }

    @Test
    public void anotherOperationDoesNothing() {
        assertEquals(Collections.emptyList(), at(SchemeStep.run("sca_salorderstdcalclog_UPDATE", "STDCOSTCALC", s -> { }), "calls"));
    }
}
