/*
 * Drives a progress page for a background calculation task. On binding, the page caches the task
 * record id and report ids from its custom params. It then builds by reflection the TaskRunning
 * class named by the task config, or a default check task, and submits it to a shared pool. The
 * task and this page share only the sca_taskrecord row: each progress tick reloads it, redraws the
 * step list, and, once the record ends, closes the page and opens the record's next page. Close
 * and stop requests go through confirm dialogs answered in confirmCallBack. The CloseComfirm cache
 * flag lets closes made by the code skip the close prompt.
 */
package kd.macc.sca.formplugin.restore;

import java.lang.reflect.Constructor;
import java.util.EventObject;
import java.util.Iterator;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class TaskRunningPlugin extends AbstractFormPlugin implements ProgresssListener {
    /**
     * Fallback TaskRunning class used when no sca_taskconfig row matches the given id.
     */
    private static final String CHECKTASK_CLASS = "kd.macc.sca.formplugin.restore.RestoreCheckTask";
    private static final Log logger = LogFactory.getLog(TaskRunningPlugin.class);
    private static final String RUN_PROGRESSBARAP = "diffprogressbarap";
    private static final String CANCEL = "cancel";
    private static final String EXITCALC = "exitcalc";
    /**
     * Static, so every page instance shares this pool; the task runs off the request thread and
     * reports back only through the sca_taskrecord row.
     */
    private static ThreadPool diffthreadPool = ThreadPools.newCachedThreadPool(RUN_PROGRESSBARAP, 0, 3);

    /**
     * The progress bar and both buttons are hooked here so that onProgress and beforeClick reach
     * this plugin.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar)this.getView().getControl(RUN_PROGRESSBARAP);
        progressBar.addProgressListener(this);
        Button cancelBtn = (Button)this.getView().getControl(CANCEL);
        cancelBtn.addClickListener(this);
        Button exitcalcBtn = (Button)this.getView().getControl(EXITCALC);
        exitcalcBtn.addClickListener(this);
    }

    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        String itemKey = source.getKey();
        // The stop click itself is cancelled; nothing is stopped until confirmCallBack gets a Yes
        // for the sca_restoretaskrunning-exitcalc callback.
        if (EXITCALC.equals(itemKey)) {
            this.getView().showConfirm(ResManager.loadKDString("发起停止计算后，会在当前子项任务执行完成后，停止后续运行，是否继续？", "TaskRunningPlugin_7", "macc-sca-form", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("sca_restoretaskrunning-exitcalc"));
            evt.setCancel(true);
        }

    }

    public void beforeClosed(BeforeClosedEvent e) {
        // Any close without the CloseComfirm flag is cancelled and turned into a prompt. A Yes
        // sets the flag and closes again, and that second close passes straight through.
        if (this.getView().getPageCache().get("CloseComfirm") == null) {
            this.getView().showConfirm(ResManager.loadKDString("关闭界面后需要在差异分摊计算报告中查询计算结果，是否继续？", "TaskRunningPlugin_0", "macc-sca-form", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("sca_restoretaskrunning-close"));
            e.setCancel(true);
        }

    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("sca_restoretaskrunning-close".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                this.getView().getPageCache().put("CloseComfirm", "Yes");
                this.getView().close();
            }
        }

        if ("sca_restoretaskrunning-exitcalc".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                // A stop is requested by writing status 6 to the shared record rather than by
                // touching the worker thread.
                String taskRecordId = this.getPageCache().get("taskRecordId");
                DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskRecordId), "sca_taskrecord", "id,taskname,progress,status");
                if (taskRecord != null) {
                    String taskstatus = taskRecord.getString("status");
                    // A record already at 6 had a stop requested earlier, so a repeat confirm does
                    // nothing. Only status 1 or 2 may move to 6; any other status gets an error
                    // notice and is left unchanged.
                    if ("6".equals(taskstatus)) {
                        return;
                    }

                    if (!"2".equals(taskstatus) && !"1".equals(taskstatus)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("任务不在执行中状态，请稍后再试！", "TaskRunningPlugin_8", "macc-sca-form", new Object[0]));
                    } else {
                        taskRecord.set("status", "6");
                        SaveServiceHelper.save(new DynamicObject[]{taskRecord});
                    }
                }
            }
        }

    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The opener must supply calcParam and taskConfigId, since both are converted with
        // toString.
        String runningParaJS = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();
        String taskConfigId = this.getView().getFormShowParameter().getCustomParam("taskConfigId").toString();
        // start has to run first, because it puts the taskRecordId that the next line reads into
        // the page cache.
        this.start(runningParaJS, taskConfigId);
        String taskRecordId = this.getPageCache().get("taskRecordId");
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskRecordId), "sca_taskrecord");
        this.buildRunningParam(taskRecord);
    }

    public void onProgress(ProgressEvent paramProgressEvent) {
        String taskRecordId = this.getPageCache().get("taskRecordId");
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskRecordId), "sca_taskrecord", "id,taskname,progress,status,nextpage,nextpagepara,entryentity.subname,entryentity.substarttime,entryentity.subtime,entryentity.substatus");
        // Reloaded on every tick, because the worker writes progress and entry statuses to this
        // row and the row is the only channel between it and the page.
        paramProgressEvent.setProgress(taskRecord.getInt("progress"));
        this.buildRunningParam(taskRecord);
        int progress = taskRecord.getInt("progress");
        // Status 3, status 4 or progress of 100 or more ends the page. The flag is set before
        // close so beforeClosed does not prompt, and nextpage then opens the result.
        if ("3".equals(taskRecord.getString("status")) || "4".equals(taskRecord.getString("status")) || progress >= 100) {
            this.getView().getPageCache().put("CloseComfirm", "Yes");
            this.getView().close();
            this.nextpage(taskRecord);
        }

    }

    private void start(String taskParam, String taskConfigId) {
        String taskRecordId = this.getView().getFormShowParameter().getCustomParam("taskRecordId").toString();
        Object calcReportId = this.getView().getFormShowParameter().getCustomParam("calcReportId");
        Object checkReportId = this.getView().getFormShowParameter().getCustomParam("checkReportId");
        this.getPageCache().put("taskRecordId", taskRecordId);
        this.getPageCache().put("taskConfigId", taskConfigId);
        if (calcReportId != null) {
            this.getPageCache().put("calcReportId", calcReportId.toString());
        }

        if (checkReportId != null) {
            this.getPageCache().put("checkReportId", checkReportId.toString());
        }

        JSONObject taskParamJs = JSONObject.fromObject(taskParam);
        // json-lib accumulate adds a new key as a plain value, but turns an existing key's value
        // into an array, so calcParam is expected not to carry these keys already.
        taskParamJs.accumulate("taskRecordId", taskRecordId);
        taskParamJs.accumulate("calcReportId", calcReportId);
        taskParamJs.accumulate("checkReportId", checkReportId);
        taskParamJs.accumulate("appNum", this.getView().getFormShowParameter().getAppId());
        QFilter filter = new QFilter("id", "=", Long.parseLong(taskConfigId));
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle("sca_taskconfig", "class", new QFilter[]{filter});
        ProgressBar progressBar = (ProgressBar)this.getView().getControl(RUN_PROGRESSBARAP);
        progressBar.setPercent(0, ResManager.loadKDString("开始执行 ...", "TaskRunningPlugin_1", "macc-sca-form", new Object[0]));
        progressBar.start();
        // A missing config row falls back to CHECKTASK_CLASS, while a row whose class is empty
        // takes the else branch below.
        String classpath = taskConfig == null ? CHECKTASK_CLASS : taskConfig.getString("class");
        if (!CadEmptyUtils.isEmpty(classpath)) {
            try {
                Class<?> doClass = Class.forName(classpath);
                // The named class needs a constructor taking the JSON string and must be a
                // TaskRunning; otherwise the catch below logs the error and closes the page.
                Constructor<?> con = doClass.getDeclaredConstructor(new Class[]{String.class});
                TaskRunning taskRunning = (TaskRunning)con.newInstance(new Object[]{taskParamJs.toString()});
                // Runs asynchronously, so beforeBindData goes on to render the first step list
                // while the task starts.
                diffthreadPool.execute(taskRunning);
            } catch (Exception e) {
                // Failures are logged and close the view, which would otherwise keep polling a
                // record that never advances. The close flag is set first so beforeClosed does not
                // prompt.
                logger.error(e);
                this.getView().getPageCache().put("CloseComfirm", "Yes");
                this.getView().close();
            }

        } else {
            // A config row with an empty class runs nothing, so the view closes the same way.
            this.getView().getPageCache().put("CloseComfirm", "Yes");
            this.getView().close();
        }
    }

    /**
     * Counts entries with status 3 or 4 as done and takes the name of the last status-2 entry as
     * the current step, defaulting to the localized in-progress text. Example: entry statuses 3,
     * 7, 2, 1 give done 2 (7 counts as 4), total 4, and the third entry's name as the doing step.
     */
    private void buildRunningParam(DynamicObject taskRecord) {
        String taskname = taskRecord.getString("taskname");
        int doneStep = 0;
        String doingStep = ResManager.loadKDString("执行中", "TaskRunningPlugin_2", "macc-sca-form", new Object[0]);
        DynamicObjectCollection taskRecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");
        JSONArray taskDetailInfos = new JSONArray();
        Iterator<DynamicObject> entryIterator = taskRecordEntrys.iterator();

        while(entryIterator.hasNext()) {
            DynamicObject entry = entryIterator.next();
            JSONObject taskDetailInfo = new JSONObject();
            String status = entry.getString("substatus");
            // Status 7 is shown and counted as status 4.
            if ("7".equals(entry.getString("substatus"))) {
                status = "4";
            }

            taskDetailInfo.accumulate("status", status);
            taskDetailInfo.accumulate("name", entry.get("subname"));
            if ("3".equals(status) || "4".equals(status)) {
                ++doneStep;
            }

            if ("2".equals(status)) {
                doingStep = entry.getString("subname");
            }

            taskDetailInfos.add(taskDetailInfo);
        }

        CustomControl taskRunningUI = (CustomControl)this.getView().getControl("tasksteps");
        JSONObject taskRunningUIPara = new JSONObject();
        taskRunningUIPara.accumulate("doneStep", doneStep);
        taskRunningUIPara.accumulate("totalStep", taskRecordEntrys.size());
        taskRunningUIPara.accumulate("doingStep", doingStep);
        taskRunningUIPara.accumulate("taskname", taskname);
        // The detail list is nested as a JSON string, not as an array, inside the control's data.
        taskRunningUIPara.accumulate("taskDetailInfos", taskDetailInfos.toString());
        taskRunningUI.setData(taskRunningUIPara.toString());
        Label currstep = (Label)this.getView().getControl("currsteplab");
        // Count and step name are joined with no separator, for example "2/4" followed directly by
        // the step name.
        currstep.setText(doneStep + "/" + taskRecordEntrys.size() + doingStep);
    }

    private void nextpage(DynamicObject taskRecord) {
        // The form id comes from the record's nextpage field; bill entities get a
        // BillShowParameter so that a primary key can be set on it.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(taskRecord.getString("nextpage"));
        FormShowParameter lsp = null;
        if (mainEntityType instanceof BillEntityType) {
            lsp = new BillShowParameter();
        } else {
            lsp = new FormShowParameter();
        }

        String calcReportId = this.getPageCache().get("calcReportId");
        String checkReportId = this.getPageCache().get("checkReportId");
        lsp.setFormId(taskRecord.getString("nextpage"));
        lsp.setCaption(String.format(ResManager.loadKDString("%s报告", "TaskRunningPlugin_3", "macc-sca-form", new Object[0]), taskRecord.getString("taskname")));
        lsp.setCustomParam("custparam", taskRecord.getString("nextpagepara"));
        // Null when the opener passed no calcReportId.
        lsp.setCustomParam("calcrecordid", this.getPageCache().get("calcReportId"));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Without a calc report id, the check report is opened by the primary key taken from
        // checkReportId, and a fixed caption replaces the one set above.
        if (calcReportId == null) {
            lsp.setCaption(ResManager.loadKDString("差异分摊计算合法性检查报告", "TaskRunningPlugin_6", "macc-sca-form", new Object[0]));
            ((BillShowParameter)lsp).setPkId(Long.parseLong(checkReportId));
        }

        // Shown as a new main tab page, as set on the open style above.
        this.getView().showForm(lsp);
    }

}
