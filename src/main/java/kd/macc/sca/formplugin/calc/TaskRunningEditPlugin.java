/*
 * Starts a configured background task and shows its progress until it finishes, then opens the
 * task's next page. beforeBindData calls start, which stores the ids in the page cache and builds
 * a JSON parameter. start then instantiates the TaskRunning class named in sca_taskconfig by
 * reflection and submits it to a shared thread pool. The progress bar calls onProgress, which
 * reloads the sca_taskrecord row, redraws the step display and, once the task ends, closes this
 * view and calls nextpage. The page-cache keys written in start are what beforeBindData,
 * onProgress and nextpage read, so start must run first.
 */
package kd.macc.sca.formplugin.calc;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Constructor;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class TaskRunningEditPlugin extends AbstractFormPlugin implements ProgresssListener  {
    private static final Log logger = LogFactory.getLog(TaskRunningEditPlugin.class);
    private static final String CHECKTASK_CLASS = "kd.macc.sca.algox.task.CheckTask";
    private static final String CALC_PROGRESSBAR = "progressbarap";
    /**
     * The pool is static, so all open progress pages share it: it has no core threads and at most
     * MAX_Threads workers.
     */
    private static int MAX_Threads = 3;
    private static ThreadPool threadPool = ThreadPools.newCachedThreadPool("calc_TaskRunningEditPlugin_ThreadPool", 0, TaskRunningEditPlugin.MAX_Threads);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        ProgressBar progressBar = this.getView().getControl(CALC_PROGRESSBAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        try {
            // "calcParam" and "taskConfigId" must be present, since calling toString on a missing
            // parameter throws. Any exception here is logged and rethrown.
            String runningParaJS = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();
            String taskConfigId = this.getView().getFormShowParameter().getCustomParam("taskConfigId").toString();
            this.start(runningParaJS, taskConfigId);

            // This read depends on start having already put "taskRecordId" into the page cache.
            String taskRecordId = this.getPageCache().get("taskRecordId");
            DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskRecordId), "sca_taskrecord");
            this.buildRunningParam(taskRecord);
        }catch (Exception ex){
            logger.error(ex);
            throw ex;
        }
    }

    public void onProgress(ProgressEvent progressEvent){
        String taskRecordId = this.getPageCache().get("taskRecordId");
        // Only the listed fields are loaded on each poll, and the progress value from the row
        // drives the bar.
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskRecordId), "sca_taskrecord", "id,taskname,progress,status,nextpage,nextpagepara,entryentity.subname,entryentity.substarttime,entryentity.subtime,entryentity.substatus");
        progressEvent.setProgress(taskRecord.getInt("progress"));
        this.buildRunningParam(taskRecord);// 加载任务运行的参数、状态
        int progress = taskRecord.getInt("progress");
        // Status "3" or "4", or a progress of 100 or more, ends polling. The view is closed and
        // the next page is opened from the same task record.
        if ("3".equals(taskRecord.getString("status")) || "4".equals(taskRecord.getString("status")) || progress >= 100) {
            this.getView().close();
            this.nextpage(taskRecord);// 打开下一页面
        }
    }

    private void start(String runningParaJS, String taskConfigId){
        try{
            logger.error("TaskRunning_start");
            String taskRecordId = this.getView().getFormShowParameter().getCustomParam("taskRecordId").toString();
            String taskParam = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();
            Object calcReportId = this.getView().getFormShowParameter().getCustomParam("calcReportId");
            Object checkReportId = this.getView().getFormShowParameter().getCustomParam("checkReportId");
            // These page-cache entries are later read by beforeBindData, onProgress (taskRecordId)
            // and nextpage (calcReportId, checkReportId).
            this.getPageCache().put("taskRecordId", taskRecordId);
            this.getPageCache().put("taskConfigId", taskConfigId);
            if(calcReportId != null) this.getPageCache().put("calcReportId", calcReportId.toString());
            if(checkReportId != null) this.getPageCache().put("checkReportId", checkReportId.toString());

            JSONObject taskParamJs = JSONObject.fromObject(taskParam);
            // json-lib's accumulate merges a value into an array if "calcParam" already holds the
            // same key. Otherwise it just adds the key.
            taskParamJs.accumulate("taskRecordId", taskRecordId);
            taskParamJs.accumulate("calcReportId", calcReportId);
            taskParamJs.accumulate("checkReportId", checkReportId);
            taskParamJs.accumulate("appNum", this.getView().getFormShowParameter().getAppId());
            ProgressBar progressBar = this.getView().getControl(CALC_PROGRESSBAR);
            progressBar.setPercent(0, ResManager.loadKDString("开始执行 ...",  "TaskRunningEditPlugin_0", "macc-sca-form", new Object[0]));
            progressBar.start();
            // CheckTask is used when no config row exists, but a row whose class is empty runs
            // nothing and closes the progress page, as a startup failure does.
            String classpath = CHECKTASK_CLASS;
            QFilter filter = new QFilter("id", "=", Long.parseLong(taskConfigId));
            DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle("sca_taskconfig", "class", new QFilter[]{ filter });
            if(taskConfig != null)
                classpath = taskConfig.getString("class");

            if(CadEmptyUtils.isEmpty(classpath)){
                logger.error("TaskRunning_classpath is empty");
                this.getView().close();
                return;
            }

            logger.error("TaskRunning_classpath_" + classpath);
            // The configured class must declare a constructor taking a single String, which
            // receives the JSON parameter. The task gets the current RequestContext so it runs
            // with this request's context on the pool thread. Any failure in this method is logged
            // and closes the progress view.
            Class<?> doClass = Class.forName(classpath);
            Constructor<?> con = doClass.getDeclaredConstructor(String.class);
            TaskRunning taskRunning = (TaskRunning)con.newInstance(taskParamJs.toString());
            taskRunning.setRC(RequestContext.get());
            threadPool.execute(taskRunning);
        }catch (Exception e){
            logger.error("TaskRunning_" + e.getMessage());
            logger.error(e);
            this.getView().close();
        }
    }

    /**
     * 构建任务运行需要的参数
     */
    private void buildRunningParam(DynamicObject taskRecord){
        // Entries with substatus "3" or "4" count as done, and the loop stops at the first entry
        // with substatus "2", taking its name as the current step. For statuses [3,3,2,1] this
        // gives doneStep=2, the third entry's name, two detail entries and totalStep=4. With no
        // "2" entry, every entry is listed and the default localized in-progress text is shown.
        String taskname = taskRecord.getString("taskname");
        int doneStep = 0;
        String doingStep = ResManager.loadKDString("执行中", "TaskRunningEditPlugin_1", "macc-sca-form", new Object[0]);
        DynamicObjectCollection taskRecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");
        JSONArray taskDetailInfos = new JSONArray();
        for(DynamicObject entry : taskRecordEntrys){
            JSONObject taskDetailInfo = new JSONObject();
            taskDetailInfo.accumulate("status", entry.get("substatus"));
            taskDetailInfo.accumulate("name", entry.get("subname"));
            if("3".equals(entry.getString("substatus")) || "4".equals(entry.getString("substatus")))
                doneStep++;

            if("2".equals(entry.getString("substatus"))) {// 当前的步骤在进行中
                doingStep = entry.getString("subname");// 当前步骤名称
                break;
            } else
                taskDetailInfos.add(taskDetailInfo);
        }

        CustomControl taskRunningUI = this.getView().getControl("tasksteps");
        JSONObject taskRunningUIPara = new JSONObject();
        taskRunningUIPara.accumulate("doneStep", doneStep);// 已经完成的步骤数
        taskRunningUIPara.accumulate("totalStep", taskRecordEntrys.size());// 总共的步骤数
        taskRunningUIPara.accumulate("doingStep", doingStep);// 当前进行的步骤名称
        taskRunningUIPara.accumulate("taskname", taskname);// 任务名字
        taskRunningUIPara.accumulate("taskDetailInfos", taskDetailInfos.toString());// 进行中步骤之前各步骤的名称、状态
        taskRunningUI.setData(taskRunningUIPara.toString());
        // With batch data in "nextpagepara", the label prefix becomes the current and total batch:
        // currBat=1 and totalBat=3 give "1/3" plus the localized batch word and a space. Without
        // batch data the prefix is doneStep/total, for example "2/4".
        String nextpagepara = taskRecord.getString("nextpagepara");
        String batch = "";
        if(!StringUtils.isEmpty(nextpagepara))
        {
            try {
                com.alibaba.fastjson.JSONObject json = JSON.parseObject(nextpagepara);
                // With batch info present, the label shows the batch count in place of the
                // done/total prefix. A parse error is logged and the label keeps the count prefix.
                if(json.containsKey("totalBat"))
                {
                    int totalBat = json.getIntValue("totalBat");
                    int currBat = json.getIntValue("currBat");
                    batch = String.format("%s/%s%s ", currBat, totalBat, ResManager.loadKDString("批", "TaskRunningEditPlugin_4",
                            "macc-sca-form", new Object[0]));
                }
            }catch (Exception ex){
                logger.error(ex);
            }
        }
        Label currstep = this.getView().getControl("currsteplab");
        currstep.setText((StringUtils.isEmpty(batch) ? doneStep + "/"+ taskRecordEntrys.size() : batch)  + doingStep);
    }

    /**
     * 跳到任务配置的下一个页面
     */
    private void nextpage(DynamicObject taskRecord){
        // A bill entity gets a BillShowParameter and any other form gets a plain
        // FormShowParameter. The caption puts the CalcDataArgs finish-page title into the
        // localized report pattern, or falls back to the task name when "nextpagepara" is empty.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(taskRecord.getString("nextpage") );
        FormShowParameter formShowParam= null;
        if (mainEntityType instanceof BillEntityType) {
            formShowParam = new BillShowParameter();
        } else {
            formShowParam = new FormShowParameter();
        }

        String nextpagePara = taskRecord.getString("nextpagepara");
        CalcDataArgs calcDataArgs = null;
        if(StringUtils.isNotEmpty(nextpagePara)){
            calcDataArgs = SerializationUtils.fromJsonString(nextpagePara, CalcDataArgs.class);
            formShowParam.setCaption(String.format( ResManager.loadKDString("%s报告","TaskRunningEditPlugin_3", "macc-sca-form", new Object[0]), calcDataArgs.getFinishPageTitle()));
        }else{
            formShowParam.setCaption(taskRecord.getString("taskname"));
        }

        String calcRecordId = this.getPageCache().get("calcReportId");
        String checkReportId = this.getPageCache().get("checkReportId");
        formShowParam.setFormId(taskRecord.getString("nextpage"));
        formShowParam.setCustomParam("custparam", nextpagePara);
        // RestoreCalcreportEditPlugin.createNewData reads "calcrecordid" to load its record. When
        // there is no calcReportId, checkReportId becomes the primary key, and that cast requires
        // the next page to be a bill entity.
        formShowParam.setCustomParam("calcrecordid", calcRecordId);
        if(calcRecordId == null)
            ((BillShowParameter)formShowParam).setPkId(checkReportId);
        formShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParam);
    }
}
