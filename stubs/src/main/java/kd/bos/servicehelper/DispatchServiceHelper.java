// Stand-in for the host platform's remote service dispatch: records each call and answers what the scenario gives.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("app", appId);
        call.put("service", serviceName);
        call.put("method", methodName);
        call.put("args", params == null ? null : kd.bos.host.Json.out(Arrays.asList(params))); // as they were at the call
        synchronized (Host.class) {
            Host.CALLS.add(call);
        }
        Object answer = Host.answer(appId + "." + serviceName + "." + methodName);
        if (answer instanceof Map && ((Map<?, ?>) answer).containsKey("throw")) { // an answer {"throw": message} fails the call
            throw new kd.bos.exception.KDBizException(String.valueOf(((Map<?, ?>) answer).get("throw")));
        }
        // an answer written as {"property", "cp", "value"} is a filter
        if (answer instanceof Map && ((Map<?, ?>) answer).containsKey("property") && ((Map<?, ?>) answer).containsKey("cp")) {
            Map<?, ?> f = (Map<?, ?>) answer;
            return new QFilter((String) f.get("property"), (String) f.get("cp"), f.get("value"));
        }
        return answer;
    }
}
