// Stand-in for the host platform's operation log service; the host's instance records each log entry (Host.reset registers it).
package kd.bos.log.api;

import java.util.Map;

public interface ILogService {
    void addLog(Map<String, Object> log);
}
