/*
 * Gives every background task the same life cycle on the task record. run skips a record already
 * marked stopped, marks it running, saves it and calls execute. Any exception marks the record
 * failed, with progress 100, the message and an end time. afterRun runs in every case. Each helper
 * reloads the record by taskRecordId and saves it immediately, so each step and progress change is
 * stored as it happens; no record instance is shared between calls. beginStep returns the row
 * index that endStep must later be given.
 */
package kd.macc.sca.algox.task;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 后台任务：由任务进度页面以参数 JSON（含 taskRecordId）构造后在线程池中运行，
 * 运行中把步骤、进度与最终状态写入任务记录（sca_taskrecord），进度页面轮询该记录。
 * 状态：1 等待，2 执行中，3 失败，4 成功，6 已停止；步骤状态另有 7 提醒。
 * 开始前已被停止（6）的任务不运行。
 */
public abstract class TaskRunning implements Runnable {

    private static final Log logger = LogFactory.getLog(TaskRunning.class);

    public static final String STATUS_RUNNING = "2";
    public static final String STATUS_FAIL = "3";
    public static final String STATUS_SUCCESS = "4";
    public static final String STATUS_STOPPED = "6";

    protected final String param;
    protected final JSONObject paramJs;
    protected RequestContext rc;
    /**
     * The start time is taken when the task is constructed, so usedSeconds also counts time spent
     * waiting before run starts.
     */
    protected final long startTime = System.currentTimeMillis();

    protected TaskRunning(String param) {
        this.param = param;
        // Subclasses read their inputs, such as taskRecordId, org and period, from this object.
        this.paramJs = JSON.parseObject(param);
    }

    public void setRC(RequestContext rc) {
        this.rc = rc;
    }

    @Override
    public void run() {
        try {
            DynamicObject record = loadRecord();
            // A task stopped before it starts returns here. The finally block still calls
            // afterRun.
            if (STATUS_STOPPED.equals(record.getString("status"))) {
                return;
            }
            record.set("status", STATUS_RUNNING);
            // The running status is saved before execute so that a reader of the record sees it
            // while the work is in progress.
            save(record);
            execute();
        } catch (Exception e) {
            logger.error(e);
            // The record is loaded again here: the try block's copy is out of scope, and a fresh
            // load includes the steps execute already saved.
            DynamicObject record = loadRecord();
            record.set("status", STATUS_FAIL);
            record.set("progress", 100);
            // String.valueOf stores the text "null" when the exception has no message.
            record.set("errmsg", String.valueOf(e.getMessage()));
            record.set("endtime", new Date());
            save(record);
        } finally {
            // This runs after success, after failure, and after the early return for a stopped
            // task.
            afterRun();
        }
    }

    /** 任务的工作；抛出异常时任务记为失败。 */
    protected abstract void execute() throws Exception;

    /** 无论成败，任务结束后执行（如释放计算锁）。 */
    protected void afterRun() {
    }

    protected DynamicObject loadRecord() {
        // Every helper reloads the record through this key rather than keeping one in memory.
        return BusinessDataServiceHelper.loadSingle(paramJs.getLong("taskRecordId"), "sca_taskrecord");
    }

    protected void save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** 开始一个步骤（状态执行中），返回其行号。 */
    protected int beginStep(String name) {
        DynamicObject record = loadRecord();
        DynamicObject step = record.getDynamicObjectCollection("entryentity").addNew();
        step.set("subname", name);
        step.set("substarttime", new Date());
        step.set("substatus", STATUS_RUNNING);
        save(record);
        // The result is the index of the new row: with two earlier steps it returns 2. endStep
        // looks the row up by this index.
        return record.getDynamicObjectCollection("entryentity").size() - 1;
    }

    /** 结束一个步骤：写步骤状态、耗时（秒）与任务进度。 */
    protected void endStep(int row, String status, int progress) {
        DynamicObject record = loadRecord();
        DynamicObject step = record.getDynamicObjectCollection("entryentity").get(row);
        step.set("substatus", status);
        // The elapsed time is truncated to whole seconds: 7900 ms gives 7.
        step.set("subtime", (System.currentTimeMillis() - step.getDate("substarttime").getTime()) / 1000);
        record.set("progress", progress);
        save(record);
    }

    /** 结束任务：最终状态、进度 100、下一页面参数。 */
    protected void finish(String status, String nextPagePara) {
        DynamicObject record = loadRecord();
        record.set("status", status);
        record.set("progress", 100);
        record.set("nextpagepara", nextPagePara);
        record.set("endtime", new Date());
        save(record);
    }

    /** 合法性检查报告（billtype 1）：检查结果报告的编号取参数 checkReportId，范围为参数的核算组织、成本账簿、期间。 */
    protected DynamicObject newCheckReport(String entity, String taskName) {
        DynamicObject checkReport = BusinessDataServiceHelper.newDynamicObject(entity);
        // A checkReportId passed in the parameters becomes the report's primary key; otherwise a
        // new ID is generated.
        checkReport.set("id", paramJs.get("checkReportId") != null ? paramJs.getLong("checkReportId") : ID.genLongId());
        checkReport.set("taskname", taskName);
        checkReport.set("billtype", "1");
        checkReport.set("org", paramJs.getLong("org"));
        checkReport.set("costaccount", paramJs.getLong("costaccount"));
        checkReport.set("period", paramJs.getLong("period"));
        checkReport.set("calcdate", new Date());
        return checkReport;
    }

    /** 已运行的秒数。 */
    protected long usedSeconds() {
        // Integer division truncates, so 1999 ms since construction gives 1.
        return (System.currentTimeMillis() - startTime) / 1000;
    }
}
