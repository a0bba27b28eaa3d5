/*
 * Runs a cost-reduction task in the background and shows its progress in a dialog. beforeBindData
 * hands the show parameters to start, which caches the ids and merges them into the task JSON.
 * start then creates the configured TaskRunning class by reflection and submits it to a static
 * thread pool. The progress bar then calls onProgress repeatedly; each call reloads the task
 * record and redraws the step view through buildRunningParam. Once the task ends, onProgress
 * closes the dialog and opens the report through nextpage, while the cancel button only closes the
 * dialog after confirmation.
 */
package kd.macc.sca.formplugin.costreduction;

import java.lang.reflect.Constructor;
import java.util.EventObject;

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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class FactCostReductTaskRunningPlugin extends AbstractFormPlugin implements ProgresssListener {

    private final static Log logger = LogFactory.getLog(FactCostReductTaskRunningPlugin.class);
    private static final String RUN_PROGRESSBARAP = "reductprogressbarap";
    private static int MAX_Threads = 3;
    /**
     * Static, so every open instance of this form shares one pool with at most MAX_Threads (3)
     * threads.
     */
    private static ThreadPool reductthreadPool = ThreadPools.newCachedThreadPool(
        "calc_FactCostReductTaskRunningPlugin_ThreadPool", 0, MAX_Threads);

    /**
     * Fallback task class, used when no task config record matches taskConfigId.
     */
    private static final String CHECKTASK_CLASS = "kd.macc.sca.algox.costrec.ReductCheckTask";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressbar = this.getControl(RUN_PROGRESSBARAP);
        progressbar.addProgressListener(this);
        Button cancel = this.getControl("cancel");
        cancel.addClickListener(this);
    }

    /**
     * 读取传递过来的参数信息并启动任务进程。
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String runningParaJS = (String)showParameter.getCustomParam("calcParam");
        // taskConfigId and taskRecordId must be present; start caches them before the task record
        // is loaded for the first step display.
        String taskConfigId = showParameter.getCustomParam("taskConfigId").toString();
        String taskRecordId = showParameter.getCustomParam("taskRecordId").toString();
        this.start(runningParaJS, taskConfigId, taskRecordId);
        DynamicObject taskRecord =
            BusinessDataServiceHelper.loadSingle(Long.valueOf(taskRecordId), "sca_taskrecord");
        buildRunningParam(taskRecord);
    }

    /**
     * 通过每隔一段时间加载一次任务记录表的中该任务记录的状态信息，判断更新UI做出响应。
     */
    @Override
    public void onProgress(ProgressEvent paramProgressEvent) {
        // Each tick reloads the record by the id that start cached, so the bar reflects whatever
        // the background task has written to sca_taskrecord.
        String taskRecordId = getPageCache().get("taskRecordId");
        DynamicObject taskRecord =
            BusinessDataServiceHelper.loadSingle(Long.valueOf(taskRecordId), "sca_taskrecord");
        paramProgressEvent.setProgress(taskRecord.getInt("progress"));
        buildRunningParam(taskRecord);
        int progress = taskRecord.getInt("progress");
        // Status code 3 or 4, or progress reaching 100, ends polling: the dialog closes and the
        // report page opens.
        if (("3".equals(taskRecord.getString("status"))) || ("4".equals(taskRecord.getString("status")))
            || (progress >= 100)) {
            this.getView().close();
            nextpage(taskRecord);
        }
    }

    /**
     * 点击转后台运行时先确认，前台只关闭当前页面，任务继续在后台执行。
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String itemKey = ((Control)evt.getSource()).getKey();
        if ("cancel".equals(itemKey)) {
            this.getView().showConfirm(ResManager.loadKDString("转后台计算后需要在成本还原计算报告中查询计算结果，是否继续？",
                "FactCostReductTaskRunningPlugin_0", "macc-sca-form"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("sca_costredtaskrunning-close"));
            // The click itself is cancelled, so the view closes only through confirmCallBack after
            // the user confirms.
            evt.setCancel(true);
        }
    }

    /**
     * 确认转后台后关闭当前页面
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("sca_costredtaskrunning-close".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Nothing here stops the submitted task, so closing leaves it running in the pool.
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                this.getView().close();
            }
        }
    }

    /*
     * 传递进来的参数taskParam是JSON字符串，taskConfigId，taskRecordId都是字符型。
     */
    private void start(String taskParam, String taskConfigId, String taskRecordId) {
        Object calcReportId = getView().getFormShowParameter().getCustomParam("calcReportId");
        Object checkReportId = getView().getFormShowParameter().getCustomParam("checkReportId");
        // These cache entries outlive this call: onProgress reads taskRecordId, and nextpage
        // chooses the report kind by calcReportId.
        getPageCache().put("taskRecordId", taskRecordId);
        getPageCache().put("taskConfigId", taskConfigId);
        if (null != calcReportId) {
            getPageCache().put("calcReportId", calcReportId.toString());
        }
        if (null != checkReportId) {
            getPageCache().put("checkReportId", checkReportId.toString());
        }
        JSONObject taskParamJs = JSONObject.fromObject(taskParam);
        // json-lib accumulate adds rather than replaces, so if the incoming JSON already holds one
        // of these keys, its value becomes an array of both.
        taskParamJs.accumulate("taskRecordId", taskRecordId);
        taskParamJs.accumulate("calcReportId", calcReportId);
        taskParamJs.accumulate("checkReportId", checkReportId);
        taskParamJs.accumulate("appNum", getView().getFormShowParameter().getAppId());
        QFilter filter = new QFilter("id", "=", Long.parseLong(taskConfigId));
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle("sca_taskconfig", "class", new QFilter[] {
            filter});
        ProgressBar progressBar = getView().getControl(RUN_PROGRESSBARAP);
        progressBar.setPercent(0, ResManager.loadKDString("开始执行 ...",
            "FactCostReductTaskRunningPlugin_1", "macc-sca-form"));
        progressBar.start();

        // A missing config record falls back to CHECKTASK_CLASS, while a record whose class is
        // empty returns with the bar already started and no task submitted.
        String classpath = (taskConfig == null ? CHECKTASK_CLASS : taskConfig.getString("class"));

        if (CadEmptyUtils.isEmpty(classpath))
            return;

        try {
            // The task class must implement TaskRunning and have a constructor taking one String,
            // which receives the merged JSON; any failure here is logged and the dialog closes.
            Class<?> doClass = Class.forName(classpath);
            Constructor<?> con = doClass.getDeclaredConstructor(String.class);
            TaskRunning taskRunning = (TaskRunning)con.newInstance(taskParamJs.toString());
            reductthreadPool.execute(taskRunning);
        } catch (Exception e) {
            logger.error(e);
            this.getView().close();
        }
    }

    /**
     * 解析任务记录表对应的status，call out running page.
     */
    private void buildRunningParam(DynamicObject taskRecord) {
        String taskname = taskRecord.getString("taskname");
        int doneStep = 0;
        // Keeps this localized running label when no entry has substatus 2.
        String doingStep = ResManager.loadKDString("执行中", "FactCostReductTaskRunningPlugin_2", "macc-sca-form");
        DynamicObjectCollection taskRecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");
        JSONArray taskDetailInfos = new JSONArray();
        // Entries are scanned in order. Substatus 3 or 4 counts as done, and the first 2 stops the
        // scan and supplies the in-progress name, so that entry and later ones are left out of
        // taskDetailInfos.
        for (DynamicObject entry : taskRecordEntrys) {
            JSONObject taskDetailInfo = new JSONObject();
            taskDetailInfo.accumulate("status", entry.get("substatus"));
            taskDetailInfo.accumulate("name", entry.get("subname"));
            if ("3".equals(entry.getString("substatus"))
                || "4".equals(entry.getString("substatus"))) {
                doneStep = doneStep + 1;
            }
            if ("2".equals(entry.getString("substatus"))) {
                doingStep = entry.getString("subname");
                break;
            }
            taskDetailInfos.add(taskDetailInfo);
        }
        CustomControl taskRunningUI = (CustomControl)getView().getControl("tasksteps");
        JSONObject taskRunningUIPara = new JSONObject();
        taskRunningUIPara.accumulate("doneStep", Integer.valueOf(doneStep));
        taskRunningUIPara.accumulate("totalStep", Integer.valueOf(taskRecordEntrys.size()));
        taskRunningUIPara.accumulate("doingStep", doingStep);
        taskRunningUIPara.accumulate("taskname", taskname);
        taskRunningUIPara.accumulate("taskDetailInfos", taskDetailInfos.toString());
        taskRunningUI.setData(taskRunningUIPara.toString());
        Label currstep = (Label)getView().getControl("currsteplab");
        // doneStep + 1 is summed before the string join: with substatuses 3,3,2,1, doneStep is 2
        // and totalStep 4, so the label reads 3/4 followed by the third entry's name.
        currstep.setText(doneStep + 1 + "/" + taskRecordEntrys.size() + doingStep);
    }

    /**
     * 页面跳转
     */
    private void nextpage(DynamicObject taskRecord) {
        // The nextpage entity decides the parameter type: a bill entity gets a BillShowParameter
        // so a primary key can be set below.
        MainEntityType mainEntityType =
            EntityMetadataCache.getDataEntityType(taskRecord.getString("nextpage"));
        FormShowParameter lsp = null;
        if ((mainEntityType instanceof BillEntityType)) {
            lsp = new BillShowParameter();
        } else {
            lsp = new FormShowParameter();
        }
        String calcReportId = getPageCache().get("calcReportId");
        String checkReportId = getPageCache().get("checkReportId");
        lsp.setFormId(taskRecord.getString("nextpage"));
        lsp.setCaption(String.format(
            ResManager.loadKDString("%s报告", "FactCostReductTaskRunningPlugin_3", "macc-sca-form"),
            taskRecord.getString("taskname")));
        lsp.setCustomParam("custparam", taskRecord.getString("nextpagepara"));
        lsp.setCustomParam("calcrecordid", getPageCache().get("calcReportId"));

        // 如果是合法性检查的话，就直接跳转出具体的报告界面
        if (calcReportId == null) {
            // Reached when calcReportId is absent from the cache, which marks a check-only run;
            // the check report bill then opens by checkReportId, which must have been cached.
            lsp.setCaption(ResManager.loadKDString("实际成本还原计算合法性检查报告",
                "FactCostReductTaskRunningPlugin_6", "macc-sca-form"));
            ((BillShowParameter)lsp).setPkId(Long.parseLong(checkReportId));
        }
        // 在主页新标签页中打开报告
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }

}
