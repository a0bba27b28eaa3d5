/*
 * Creates a calculation report and a task record for a task configuration, then runs the task.
 * startTask loads the configuration, saves the report and then the record that points to it, and
 * opens the modal progress page with their ids. runTask builds the same two records, adds their
 * ids to the JSON parameters and creates the task class by reflection. It runs the task on the
 * current thread and reloads the record. The report must be saved before the record, because the
 * record stores the report's primary key.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.WipCalcCheck;
import kd.macc.sca.algox.task.CheckTask;
import kd.macc.sca.algox.task.TaskRunning;

/**
 * 计算任务：按任务配置（sca_taskconfig）建任务记录（sca_taskrecord）与计算报告（sca_calcreport），
 * 打开任务进度页面，由进度页面在后台运行任务。
 */
public final class TaskHelper {

    // 期末成本计算任务配置
    public static final Long PDEND_TASKID = WipCalcCheck.TASKID;
    // 任务进度页面
    public static final String TASK_RUNNING_PAGE = "sca_taskrunning";
    // 任务状态：等待执行
    public static final String STATUS_WAITING = "1";

    private TaskHelper() {
    }

    /**
     * 发起计算任务。calcType：1 期末成本计算，2 完工结算；计算范围取自向导的核算组织、成本账簿、期间、生产组织。
     * 任务配置不存在时拒绝发起。
     */
    public static void startTask(IFormView view, IDataModel model, Long taskConfigId, String param, String calcType) {
        // Loading the configuration first means a missing configuration throws before any report
        // or record is saved.
        DynamicObject taskConfig = loadTaskConfig(taskConfigId);
        DynamicObject record = newTaskRecord(taskConfigId, taskConfig, model.getDataEntity(), calcType);
        showTaskRunning(view, TASK_RUNNING_PAGE, taskConfigId, taskConfig, param, record);
    }

    /** 任务配置；不存在时拒绝发起计算。 */
    public static DynamicObject loadTaskConfig(Long taskConfigId) {
        // The configuration is read through the cache, and a null result becomes a business
        // exception with a localized message.
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingleFromCache(taskConfigId, "sca_taskconfig");
        if (taskConfig == null) {
            throw new KDBizException(ResManager.loadKDString("计算任务配置不存在，不能发起计算。", "TaskHelper_0", "macc-sca-algox"));
        }
        return taskConfig;
    }

    /** 打开任务进度页面（模态），传入计算参数、任务配置、任务记录及其计算报告。 */
    public static void showTaskRunning(IFormView view, String page, Long taskConfigId, DynamicObject taskConfig, String param,
                                       DynamicObject record) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(page);
        showParameter.setCaption(taskConfig.getString("name"));
        // Custom parameters are passed as strings, so the progress page receives the ids as text
        // and not as numbers.
        showParameter.setCustomParam("calcParam", param);
        showParameter.setCustomParam("taskConfigId", String.valueOf(taskConfigId));
        showParameter.setCustomParam("taskRecordId", String.valueOf(record.getPkValue()));
        showParameter.setCustomParam("calcReportId", String.valueOf(record.get("calcreport")));
        // Modal display keeps the wizard blocked while the progress page is open.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 不打开页面运行计算任务（如自动完工结算）：建任务记录与计算报告，在当前线程运行任务配置的任务类
     * （未配置时为合法性检查任务），返回运行后的任务记录。data 为向导的数据（org、costaccount、period、currency、manuorg）。
     */
    public static DynamicObject runTask(Long taskConfigId, String param, String calcType, DynamicObject data) throws ReflectiveOperationException {
        DynamicObject taskConfig = loadTaskConfig(taskConfigId);
        DynamicObject record = newTaskRecord(taskConfigId, taskConfig, data, calcType);
        // param must be a JSON object string; the two ids are added to it so the task can find its
        // own record and report.
        JSONObject paramJs = JSON.parseObject(param);
        paramJs.put("taskRecordId", record.getPkValue());
        paramJs.put("calcReportId", record.get("calcreport"));
        String taskClass = taskConfig.getString("class");
        // The class named in the configuration is used, and an empty or null name falls back to
        // CheckTask. The class must have a public constructor that takes the JSON string.
        TaskRunning task = (TaskRunning) Class.forName(taskClass == null || taskClass.isEmpty() ? CheckTask.class.getName() : taskClass)
            .getDeclaredConstructor(String.class).newInstance(paramJs.toJSONString());
        // The caller's request context is handed to the task before it runs.
        task.setRC(RequestContext.get());
        // run executes on this thread, so the call returns only when the task has finished.
        task.run();
        // The record is reloaded with loadSingle and not from the cache, so the status and
        // progress written by the task are returned.
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), "sca_taskrecord");
    }

    /** 任务记录（sca_taskrecord，等待执行）及其计算报告（sca_calcreport）。 */
    private static DynamicObject newTaskRecord(Long taskConfigId, DynamicObject taskConfig, DynamicObject data, String calcType) {
        Date now = new Date();
        // The report is saved first so that its primary key exists for the record.
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_calcreport");
        report.set("taskname", taskConfig.getString("name"));
        report.set("reporttype", calcType);
        report.set("accountorg", data.getDynamicObject("org"));
        report.set("costaccount", data.getDynamicObject("costaccount"));
        report.set("period", data.getDynamicObject("period"));
        report.set("currency", data.getDynamicObject("currency"));
        // Each selected manufacturing organization becomes one row in the report's manuorg
        // collection, copied by its fbasedataid.
        for (DynamicObject manuOrg : data.getDynamicObjectCollection("manuorg")) {
            report.getDynamicObjectCollection("manuorg").addNew().set("fbasedataid", manuOrg.get("fbasedataid"));
        }
        // The report starts as running, with zero time used, and the start time is the same one
        // used for calcdate.
        report.set("type", CheckHelper.STATUS_RUNNING);
        report.set("calcdate", now);
        report.set("usetime", 0L);
        report.set("creator", RequestContext.get().getCurrUserId());
        report.set("nextpagepara", "");
        SaveServiceHelper.save(new DynamicObject[]{report});

        // The overload below saves the record that points to the report.
        return newTaskRecord(taskConfigId, taskConfig, data, calcType, report.getPkValue());
    }

    /** 任务记录（sca_taskrecord，等待执行），指向其计算报告。 */
    public static DynamicObject newTaskRecord(Long taskConfigId, DynamicObject taskConfig, DynamicObject data, String calcType,
                                              Object calcReportId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        record.set("taskconfig", taskConfigId);
        record.set("taskname", taskConfig.getString("name"));
        record.set("calctype", calcType);
        record.set("org", data.getDynamicObject("org"));
        record.set("costaccount", data.getDynamicObject("costaccount"));
        record.set("period", data.getDynamicObject("period"));
        // Each new record starts in the waiting state with progress 0, and the task updates it
        // later.
        record.set("status", STATUS_WAITING);
        record.set("progress", 0);
        record.set("starttime", new Date());
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("nextpage", taskConfig.getString("nextpage"));
        record.set("nextpagepara", "");
        // calcReportId is whatever primary key the caller passes, here the saved report's key.
        record.set("calcreport", calcReportId);
        record.getDynamicObjectCollection("entryentity");
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
