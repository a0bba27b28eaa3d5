/*
 * Schedule job that runs one automatic execution scheme by passing the job's schemeId and appId to
 * executeSchemeById as a scheduled run with a null executor.
 */
package kd.macc.sca.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.macc.sca.common.enums.ExecuteTypeEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

/**
 * 自动执行方案调度任务：调度计划按任务参数 {"schemeId","appId"} 执行方案，执行人取方案设置的执行人
 */
public class ScaAutoExecSchemeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        ScaAutoExecShemeHelper.executeSchemeById(ExecuteTypeEnum.EXEC_SCHEDULE, map.get("schemeId"), null, map.get("appId"));
    }
}
