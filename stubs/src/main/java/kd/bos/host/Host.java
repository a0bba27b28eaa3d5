// Part of the host stand-in: the scenario's context (remote-service answers, registered operation plug-ins) and what the run recorded.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Host {
    /** Answers of remote services by "app.service.method". */
    public static final Map<String, Object> SERVICES = new LinkedHashMap<>();
    /** Operation plug-in class names by "entity/operation". */
    public static final Map<String, List<String>> OPERATIONS = new LinkedHashMap<>();
    /** Remote service calls made: app, service, method, args. */
    public static final List<Map<String, Object>> CALLS = new ArrayList<>();
    /** Other things the host was told: messages sent, schedules, logs. */
    public static final Map<String, List<Object>> RECORDS = new LinkedHashMap<>();

    private Host() {
    }

    public static synchronized void reset() {
        SERVICES.clear();
        OPERATIONS.clear();
        CALLS.clear();
        RECORDS.clear();
        Store.reset();
        kd.bos.dlock.DLock.reset();
        H2DataSets.reset();
        SqlTables.reset();
        kd.bos.servicehelper.TimeServiceHelper.setNow(null);
        kd.bos.service.ServiceFactory.register(kd.bos.schedule.api.ScheduleManager.class, new kd.bos.schedule.api.ScheduleManager());
        kd.bos.service.ServiceFactory.register(kd.bos.log.api.ILogService.class, (kd.bos.log.api.ILogService) log -> record("logs", log));
    }

    public static synchronized void record(String kind, Object what) {
        RECORDS.computeIfAbsent(kind, k -> new ArrayList<>()).add(what);
    }

    /** The scenario's answer for a remote call; a list under "sequence" answers one item per call. */
    @SuppressWarnings("unchecked")
    public static synchronized Object answer(String key) {
        Object answer = SERVICES.get(key);
        if (answer instanceof Map && ((Map<String, Object>) answer).get("sequence") instanceof List) {
            List<Object> items = (List<Object>) ((Map<String, Object>) answer).get("sequence");
            return items.isEmpty() ? null : items.size() == 1 ? items.get(0) : items.remove(0);
        }
        return answer;
    }

    public static List<String> operationPlugins(String entity, String operation) {
        List<String> names = OPERATIONS.get(entity + "/" + operation);
        return names == null ? new ArrayList<>() : names;
    }
}
