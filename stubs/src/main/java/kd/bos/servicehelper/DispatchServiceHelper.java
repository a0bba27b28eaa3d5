// Stand-in for the host platform's remote service dispatch: records each call and answers what the scenario gives.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Host;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("app", appId);
        call.put("service", serviceName);
        call.put("method", methodName);
        call.put("args", params == null ? null : Arrays.asList(params));
        synchronized (Host.class) {
            Host.CALLS.add(call);
        }
        return Host.answer(appId + "." + serviceName + "." + methodName);
    }
}
