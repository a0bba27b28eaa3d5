// Stand-in for the host platform's schedule manager (got through ServiceFactory): records the jobs it is told about.
package kd.bos.schedule.api;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Host;

public class ScheduleManager {
    public void afterUpdateJob(String jobId) {
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("afterUpdateJob", jobId);
        Host.record("scheduleJobs", job);
    }
}
