/*
 * Starts a difference-allocation run. startDiffRunTask checks that the task config exists, then
 * creates and saves a calc report from the wizard's scope. It then builds a task record pointing
 * at that report and shows the progress page. The report is saved first because its pk is passed
 * into the task record.
 */
package kd.macc.sca.formplugin.restore;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.TaskHelper;

/**
 * 差异分摊任务：按任务配置（sca_taskconfig）建差异分摊计算报告（sca_restore_calcreport）与任务记录（sca_taskrecord），
 * 打开差异分摊进度页面，由进度页面在后台运行任务。
 */
public final class RestoreTaskHelper {

    /**
     * Report entity, also used by RestoreCheckTask for both its check report and the calc report
     * it loads by id.
     */
    public static final String REPORT = "sca_restore_calcreport";
    // 差异分摊进度页面
    public static final String TASK_RUNNING_PAGE = "sca_restoretaskrunning";

    private RestoreTaskHelper() {
    }

    /**
     * 发起差异分摊。runType 为报告类型：2 全量差异分摊，3 指定物料差异分摊；范围取自向导的核算组织、成本账簿、期间、币别。
     */
    public static void startDiffRunTask(IFormView view, IDataModel model, Long taskConfigId, String param, String runType) {
        // Loaded from cache; a missing config throws before anything is saved.
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingleFromCache(taskConfigId, "sca_taskconfig");
        if (taskConfig == null) {
            throw new KDBizException(ResManager.loadKDString("差异分摊任务配置不存在，不能发起计算。", "RestoreTaskHelper_0", "macc-sca-form"));
        }
        DynamicObject data = model.getDataEntity();
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(REPORT);
        report.set("taskname", taskConfig.getString("name"));
        report.set("billtype", runType);
        // Copies the four scope fields from the wizard model as referenced objects.
        for (String field : new String[]{"org", "costaccount", "period", "currency"}) {
            report.set(field, data.getDynamicObject(field));
        }
        // The report starts with type 2, zero elapsed time and empty next-page parameters; a
        // running task such as RestoreCheckTask later overwrites these.
        report.set("type", "2");
        report.set("calcdate", new Date());
        report.set("usetime", 0L);
        report.set("nextpagepara", "");
        SaveServiceHelper.save(new DynamicObject[]{report});

        // The saved report pk links the new task record to this report.
        DynamicObject record = TaskHelper.newTaskRecord(taskConfigId, taskConfig, data, runType, report.getPkValue());
        TaskHelper.showTaskRunning(view, TASK_RUNNING_PAGE, taskConfigId, taskConfig, param, record);
    }
}
