/*
 * Drives the list of sales-order standard-cost calculation logs (entity sca_salorderstdcalclog):
 * toolbar operations on the selected rows re-run or update cost calculations, cancel logs, open
 * standard-cost reports, and add logs for tracking numbers that have none. afterDoOperation turns
 * the selected rows into log ids and dispatches on the operation key; handlers that need user
 * input or a long-running service hand off through callbacks. Recalculation runs inside a progress
 * dialog whose task writes "success" or "fail" into the page cache key "responseInfo", which
 * closedCallBack reads when that dialog closes. The all-success confirmation stores the ids under
 * "clacIds" for confirmCallBack, and cancellation and re-launch write with plain SQL on the "cal"
 * route.
 */
package kd.macc.sca.formplugin.autoexec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.StdCalculateHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;
import kd.macc.sca.common.helper.StandCostCalcHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 销售订单自动执行标准成本日志列表插件
 */
public class SalOrderStdCalcLogListPlugin extends BaseOrgAndCostAccountListPlugin{

    private static final Log logger = LogFactory.getLog(SalOrderStdCalcLogListPlugin.class);

    /**
     * Operation keys compared with the event's operate key in afterDoOperation; a key that does
     * not match one of these exactly falls through the switch and the operation has no list-side
     * effect.
     */
    private final static String OP_RELAUNCH = "logrelaunch";
    private final static String OP_RECANCEL = "recancel";
    private final static String OP_MANUUPDATE = "manuupdate";
    private final static String OP_QUERYSTDCOST_SUB = "querystdcost_sub";
    private final static String OP_QUERYSTDCOST_COM = "querystdcost_com";
    private final static String OP_QUERYSTDCOST_LEVEL = "querystdcost_level";
    private final static String OP_RESYNCETRACKNUM = "resyncetracknum";

    /**
     * Action id of the close callback on the recalculation progress dialogs; closedCallBack reacts
     * to it by reading "responseInfo" from the page cache.
     */
    private final static String closeBack_doCalc = "closeBack_doCalc";

    /**
     * Action id of the close callback on the sca_resyncetracknum modal, whose return data must
     * carry begindate and enddate.
     */
    private final static String closeBack_DateRange = "dateRange";
    
    /**
     * The %s is filled by logCancel with a comma-separated list of log ids; the two placeholders
     * take the current user id and date, and every listed row gets status '05'.
     */
    private final static String UPDATE_SALORDERSTDCALC_CANCEL_LOG = "UPDATE t_sca_salorderstdcalclog SET fstatus='05',foperatorid=?,foperdate=? WHERE fid in(%s)";

    /**
     * The 21 placeholders are filled by position from the array built in getParam, so any change
     * to this column list must be mirrored there in the same order.
     */
    private final static String INSERT_SALORDERSTDCALC_SQL = "INSERT INTO t_sca_salorderstdcalclog (fid,forgid,fmanuorgid,fcosttypeid,ftargetcosttypeid," +
            "fsyncdate,fsalorderno,fsalorderseq,fsalorderentryid,fmaterialid,fauxptyid,fconfiguredcodeid,ftracknumberid," +
            "fsalorderaudittime,foperationtype,fstatus,flastexecdate,ftrytimes,fexeclog,foperatorid,foperdate" +
            ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String itemKey = evt.getOperateKey();
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectedRow = listview.getSelectedRows();
        // Each selected row's primary key is cast to Long, so the list key must be a long id; with
        // nothing selected the list is empty and each handler decides what that means.
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : selectedRow) {
            ids.add((Long) row.getPrimaryKeyValue());
        }

        // The three report keys share one handler, which uses the key again to pick the report;
        // the resync key ignores the selection and only opens a modal whose result arrives later
        // in closedCallBack.
        switch (itemKey){
            case OP_RELAUNCH:
                logReLaunchForManual(ids);
                break;
            case OP_RECANCEL:
                logCancel(ids, " ");
                break;
            case OP_MANUUPDATE:
                updateForManual(ids);
                break;
            case OP_QUERYSTDCOST_SUB:
            case OP_QUERYSTDCOST_COM:
            case OP_QUERYSTDCOST_LEVEL:
                dealTblStdCost(ids, itemKey);
                break;
            case OP_RESYNCETRACKNUM:
                showDateRangeSetting();
                break;
        }
    }

    /**
     * No work happens here; reSynceTracknum runs only after the modal closes and closedCallBack
     * matches the closeBack_DateRange action id with both dates present.
     */
    private void showDateRangeSetting() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("sca_resyncetracknum");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), closeBack_DateRange));
        this.getView().showForm(fsp);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sync date descending puts rows inserted most recently, for example by resync, at the top
        // of the list.
        e.setOrderBy("syncdate desc");
    }

    //重新同步跟踪号：按销售订单审核时间范围，为尚未生成日志的跟踪号补充标准成本日志
    protected void reSynceTracknum(List<Long> orgIds, Date beginDate, Date endDate) {
        // Tracking numbers already present in any log of the given orgs are collected first, so
        // getSalOrderBillIds can leave out sales orders that already have a log for their tracking
        // number.
        Set<Long> existSalOrderTrackNums = new HashSet<>(200);
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        DynamicObjectCollection logs = QueryServiceHelper.query("sca_salorderstdcalclog", "tracknumber", new QFilter[]{orgFilter});
        logs.forEach(log -> existSalOrderTrackNums.add(log.getLong("tracknumber")));
        // With no orgs the method stops before querying sales orders, so no logs are added.
        if (CadEmptyUtils.isEmpty(orgIds)) return;
        Set<Long> salOrderBillIds = getSalOrderBillIds(existSalOrderTrackNums, beginDate, endDate);
        // The order ids found are passed as a new list to
        // StandCostCalcHelper.addSalOrderStdCalcLog, with null for its second argument.
        StandCostCalcHelper.addSalOrderStdCalcLog(new ArrayList<>(salOrderBillIds), null);
    }

    /**
     * Selects audited sales orders (billstatus C) whose audit date lies within the inclusive range
     * from beginDate to endDate and whose entry tracking number is outside the given set; because
     * the result is a Set, an order matched through several entries appears once. Both bounds are
     * full dates, so an endDate at midnight excludes orders audited later that same day.
     */
    private Set<Long> getSalOrderBillIds(Set<Long> existSalOrderTrackNums, Date beginDate, Date endDate) {
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and(new QFilter("billentry.tracknumber", "not in", existSalOrderTrackNums));
        QFilter dateFilter = new QFilter("auditdate", ">=", beginDate);
        dateFilter.and(new QFilter("auditdate", "<=", endDate));
        filter.and(dateFilter);

        DynamicObjectCollection salOrders = QueryServiceHelper.query("sm_salorder", "id", new QFilter[]{filter});
        return DynamicObjectHelper.getIdSet(salOrders, "id");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The org chosen on the list is read from the page cache as a JSON array and only its
        // first element is used; when it is empty, the org ids from OrgHelper.getCurrAccountOrg
        // for this entity and app are used instead. Only the date-range branch below needs these
        // org ids.
        String org = getPageCache().get(ORG_FIELD);
        JSONArray parse = (JSONArray)JSON.parse(org);
        List<Long> orgIds = new ArrayList<>(10);
        // The first element is cast to String, so the cache is expected to hold ids as strings;
        // for example ["100"] yields orgIds [100].
        if(!CadEmptyUtils.isEmpty(parse) && !CadEmptyUtils.isEmpty((String)parse.get(0))){
            String id = (String)parse.get(0);
            orgIds.add(Long.parseLong(id));
        }else{
            List<Long> acctOrgs = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            orgIds.addAll(acctOrgs);
        }
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId){
            case closeBack_DateRange:
                HashMap<String, Object> returnData = (HashMap)closedCallBackEvent.getReturnData();
                // Closing the modal without return data or without both dates ends here, without a
                // resync and without a refresh.
                if(returnData == null) return;
                Date beginDate = (Date)returnData.get("begindate");
                Date endDate = (Date)returnData.get("enddate");
                if(beginDate == null || endDate == null) return;
                // Any exception from the resync is caught and shown as an error notification; the
                // list is refreshed either way.
                try {
                    reSynceTracknum(orgIds, beginDate, endDate);
                    this.getView().showSuccessNotification(ResManager.loadKDString("重新同步跟踪号完成", "SalOrderStdCalcLogListPlugin_12", "macc-sca-form", new Object[0]));
                }catch(Exception e){
                    this.getView().showErrorNotification(ResManager.loadKDString("重新同步跟踪号失败", "SalOrderStdCalcLogListPlugin_13", "macc-sca-form", new Object[0]));
                }
                this.getView().invokeOperation("refresh");
                break;
            case closeBack_doCalc:
                // responseInfo is written by the background task started in logReLaunchForManual
                // or confirmCallBack; if nothing was written, no notification appears and the list
                // is not refreshed.
                String responseInfoStr = this.getPageCache().get("responseInfo");
                if(CadEmptyUtils.isEmpty(responseInfoStr)) return;
                if("success".equals(responseInfoStr)){
                    this.getView().showSuccessNotification(ResManager.loadKDString("卷算完成", "SalOrderStdCalcLogListPlugin_14", "macc-sca-form", new Object[0]));
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("卷算失败", "SalOrderStdCalcLogListPlugin_15", "macc-sca-form", new Object[0]));
                }

                this.getView().invokeOperation("refresh");
                break;
        }
    }


    /**
     * Opens one of three standard-cost reports for the selected logs, but only after checks that
     * each end with a tip and no report: something is selected, every selected log has SUCCESS
     * status, operation types "1" and "2" are not mixed, and exactly one non-zero cost type
     * remains.
     */
    private void dealTblStdCost(List<Long> logIds, String itemKey){
        if(CadEmptyUtils.isEmpty(logIds)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SalOrderStdCalcLogListPlugin_0", "macc-sca-form", new Object[0]));
            return;
        }

        QFilter idFilter = new QFilter("id", "in", logIds);
        // A single selected log in any status other than SUCCESS blocks the whole selection.
        QFilter statusFilter = new QFilter("status", "!=", AutoCalcStatusEnum.SUCCESS.getValue());
        if(QueryServiceHelper.exists("sca_salorderstdcalclog", new QFilter[]{idFilter, statusFilter})){
            this.getView().showTipNotification(ResManager.loadKDString("存在日志状态为非成功的数据，请重新选择。", "SalOrderStdCalcLogListPlugin_1", "macc-sca-form", new Object[0]));
            return;
        }
        // Only operation types "1" and "2" are counted; the loop stops as soon as two distinct
        // values are seen, because one mix is enough to reject the selection.
        QFilter optFilter = new QFilter("operationtype", "in", new String[]{"1", "2"});
        DynamicObjectCollection logs = QueryServiceHelper.query("sca_salorderstdcalclog", "operationtype", new QFilter[]{idFilter, optFilter});
        List<String> opTypes = new ArrayList<>(10);
        for(DynamicObject log:logs){
            String operationtype = log.getString("operationtype");
            if(!opTypes.contains(operationtype)) opTypes.add(operationtype);
            if(opTypes.size() > 1) break;
        }
        if(opTypes.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("同时存在执行操作为卷算和更新的数据，请重新选择。", "SalOrderStdCalcLogListPlugin_2", "macc-sca-form", new Object[0]));
            return;
        }

        DynamicObject[] salOrderStdCalcLogs = BusinessDataServiceHelper.load(logIds.toArray(), MetadataServiceHelper.getDataEntityType("sca_salorderstdcalclog"));
        if(salOrderStdCalcLogs == null || salOrderStdCalcLogs.length < 1) return;
        long costTypeId = 0;
        Set<Long> costTypeIds = new HashSet<>(10);
        DynamicObjectCollection mulMaterials = new DynamicObjectCollection(),
                mulconfigCodes = new DynamicObjectCollection(),
                multrackNumbers = new DynamicObjectCollection();
        DynamicObject material, configCode, trackNumber;
        for(DynamicObject dynamicObject:salOrderStdCalcLogs){
            // When the selection holds operation type "2", the target cost type is used for every
            // log, otherwise the cost type; a missing reference reads as 0. Example: three update
            // logs with target cost types 7, 7 and 9 give costTypeIds {7, 9} and are rejected
            // below.
            costTypeId = dynamicObject.getLong("costtype.id");
            if(opTypes.contains("2")) costTypeId = dynamicObject.getLong("targetcosttype.id");
            costTypeIds.add(costTypeId);

            // Material, configured code and tracking number references are gathered only when
            // present, so the report filters receive just the non-null ones.
            material = dynamicObject.getDynamicObject("material");
            if(material != null) mulMaterials.add(material);
            configCode = dynamicObject.getDynamicObject("configuredcode");
            if(configCode != null) mulconfigCodes.add(configCode);
            trackNumber = dynamicObject.getDynamicObject("tracknumber");
            if(trackNumber != null) multrackNumbers.add(trackNumber);
        }

        // After this check and the next one exactly one non-zero id remains, and costTypeId, which
        // still holds the last loop value, equals it.
        if(CadEmptyUtils.isEmpty(costTypeIds) || costTypeIds.contains(0L)){
            this.getView().showTipNotification(ResManager.loadKDString("存在成本类型为空的数据，请重新选择。", "SalOrderStdCalcLogListPlugin_3", "macc-sca-form", new Object[0]));
            return;
        }
        if(costTypeIds.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("存在多个成本类型的数据，请重新选择。", "SalOrderStdCalcLogListPlugin_4", "macc-sca-form", new Object[0]));
            return;
        }

        ReportShowParameter showParameter = new ReportShowParameter();
        ReportQueryParam queryParam = new ReportQueryParam();
        // The report filter takes the one cost type the checks above left: the target cost type
        // for update logs, the cost type otherwise.
        queryParam.getFilter().addFilterItem("costtype", costTypeId);
        queryParam.getFilter().addFilterItem("querydate", TimeServiceHelper.now());
        // The level report receives its filter as a JSON custom parameter made of id lists, while
        // the other two reports receive the DynamicObject collections through the report query
        // param.
        if(OP_QUERYSTDCOST_LEVEL.equals(itemKey)){
            //标准成本层级报表页面
            Map<String,Object> map = new HashMap<>(16);
            map.put("costtype", costTypeId);
            map.put("querydate", TimeServiceHelper.now());
            map.put("mulmaterial", DynamicObjectHelper.getIdList(mulMaterials, "id"));
            map.put("mulconfiguredcode", DynamicObjectHelper.getIdList(mulconfigCodes, "id"));
            map.put("multracknumber", DynamicObjectHelper.getIdList(multrackNumbers, "id"));
            map.put("materialgrpstd", 730148448254487552L);

            showParameter.setCustomParam("param", SerializationUtils.toJsonString(map));
            showParameter.setFormId("cad_stdcostlevelrptnew");
        }else if(OP_QUERYSTDCOST_SUB.equals(itemKey)){
            //标准成本表（新）页面
            queryParam.getFilter().addFilterItem("mulmaterial", mulMaterials);
            queryParam.getFilter().addFilterItem("mulconfiguredcode", mulconfigCodes);
            queryParam.getFilter().addFilterItem("multracknumber", multrackNumbers);
            showParameter.setFormId("cad_finalstdrpt");
            showParameter.setQueryParam(queryParam);
        }else{
            //标准成本报告页面
            queryParam.getFilter().addFilterItem("mulmaterial", mulMaterials);
            queryParam.getFilter().addFilterItem("mulconfiguredcode", mulconfigCodes);
            queryParam.getFilter().addFilterItem("multracknumber", multrackNumbers);
            showParameter.setFormId("cad_stdrpt");
            showParameter.setQueryParam(queryParam);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 手工更新：选中的日志中存在运行中状态则提示重新选择，否则对执行成功的日志调用更新服务
     * @param ids
     */

    private void updateForManual(List<Long> ids) {
        // A single running log rejects the whole selection before any log is classified.
        QFilter filter = new QFilter("id", "in", ids);
        QFilter statusFilter = new QFilter("status", "in", new String[]{AutoCalcStatusEnum.RUNNING.getValue()});

        if(QueryServiceHelper.exists("sca_salorderstdcalclog", new QFilter[]{filter, statusFilter})){
            this.getView().showTipNotification(ResManager.loadKDString("存在执行状态为运行中的数据，请重新选择。", "SalOrderStdCalcLogListPlugin_16", "macc-sca-form", new Object[0]));
            return;
        }
        // Only logs in status "02" go forward; the remaining selected logs are left out without a
        // message.
        DynamicObjectCollection logs = QueryServiceHelper.query("sca_salorderstdcalclog", "id,status", new QFilter[]{filter});
        List<Long> successBills = new ArrayList<>(10);
        for(DynamicObject log : logs){
            long id = log.getLong("id");
            String status = log.getString("status");
            if("02".equals(status)){
                successBills.add(id);
            }
        }
        if(CadEmptyUtils.isEmpty(successBills)){
            this.getView().showTipNotification(ResManager.loadKDString("不存在执行状态为成功的数据，请重新选择。", "SalOrderStdCalcLogListPlugin_17", "macc-sca-form", new Object[0]));
            return;
        }
        // The status-02 ids are queried again to read cost type, target cost type and tracking
        // number for the grouping checks below.
        filter = new QFilter("id", "in", successBills);
        DynamicObjectCollection stdCalcLogs = QueryServiceHelper.query("sca_salorderstdcalclog", "id,costtype,targetcosttype,tracknumber", new QFilter[]{filter});
        logger.info("自动执行标准成本更新，当前执行时间==>{}，获取此次查询范围 ==>{}，本次查询条数==>{}", TimeServiceHelper.now(),
                filter, stdCalcLogs.size());
        if(CadEmptyUtils.isEmpty(stdCalcLogs)){
            this.getView().showTipNotification(ResManager.loadKDString("不存在需要更新的数据，请重新选择。", "SalOrderStdCalcLogListPlugin_18", "macc-sca-form", new Object[0]));
            return;
        }

        // Logs are grouped by cost type and target cost type ids joined with "&", for example
        // "11&22"; a log without a target cost type is only written to the log and kept out of
        // every group.
        Map<String, List<DynamicObject>> groups = new HashMap<>(stdCalcLogs.size());
        for(DynamicObject stdCalcLog : stdCalcLogs){
            Long tarCostTypeId = stdCalcLog.getLong("targetcosttype");
            if(CadEmptyUtils.isEmpty(tarCostTypeId)){
                logger.info("目标成本类型不能为空。tarCostTypeId={}", stdCalcLog.getString("targetcosttype"));
                continue;
            }
            String key = String.join("&", stdCalcLog.getString("costtype"), stdCalcLog.getString("targetcosttype"));
            groups.computeIfAbsent(key, p -> new ArrayList<>()).add(stdCalcLog);
        }
        if(CadEmptyUtils.isEmpty(groups)){
            logger.info("没有待更新的单据，本次自动更新结束。");
            this.getView().showTipNotification(ResManager.loadKDString("没有待更新的数据，更新结束。", "SalOrderStdCalcLogListPlugin_19", "macc-sca-form", new Object[0]));
            return;
        }

        // Within each group, tracking numbers must be on all logs or on none. Example: a group of
        // 3 logs where 2 carry a tracking number gives 2 != 3, so a tip is shown and the service
        // is never called; a group where none carry one is skipped and does not block.
        for(Map.Entry<String, List<DynamicObject>> group : groups.entrySet()){
            List<DynamicObject> values = group.getValue();
            if(CadEmptyUtils.isEmpty(values)) continue;

            List<Long> trackIds = new ArrayList<>(values.size());
            for(DynamicObject value : values){
                Long trackId = value.getLong("tracknumber");
                if(CadEmptyUtils.isEmpty(trackId)) continue;

                trackIds.add(trackId);
            }
            if(CadEmptyUtils.isEmpty(trackIds))continue;

            if(trackIds.size() != values.size()){
                this.getView().showTipNotification(ResManager.loadKDString("不支持既包含有跟踪号的物料，又包含无跟踪号的物料进行手工更新。", "SalOrderStdCalcLogListPlugin_6", "macc-sca-form", new Object[0]));
                return;
            }
        }

        // The finally block also runs after the catch's return, so the list is refreshed whether
        // or not the service call threw; the completion notification shows only when it did not.
        try{
            // The service is called once with every status-02 id collected above; the grouping
            // checks only decide whether the call happens.
            DispatchServiceHelper.invokeBizService("macc", "cad", "StdCostService", "doUpdateForManu", new Object[]{successBills});
            this.getView().showSuccessNotification(ResManager.loadKDString("手工更新完成，请查看更新状态。", "SalOrderStdCalcLogListPlugin_20", "macc-sca-form", new Object[0]));
        } catch (Exception e) {
            logger.error("手工调用更新服务失败。", e);
            this.getView().showErrorNotification(ResManager.loadKDString("手工调用更新服务失败。", "SalOrderStdCalcLogListPlugin_30", "macc-sca-form", new Object[0]));
            return;
        }finally {
            this.getView().invokeOperation("refresh", OperateOption.create());
        }
    }

    /**
     * 手工重新卷算：选中的日志均为成功状态时确认后重新卷算，否则对非成功状态的日志进行卷算
     * @param ids 选中的日志ID
     */
    private void logReLaunchForManual(List<Long> ids) {
        // More than 50 selected logs are refused before any query runs.
        if(ids.size() > 50){
            this.getView().showTipNotification(ResManager.loadKDString("请最多选择50条日志。", "SalOrderStdCalcLogListPlugin_21", "macc-sca-form", new Object[0]));
            return;
        }
        QFilter filter = new QFilter("id", "in", ids);
        QFilter statusFilter = new QFilter("status", "in", new String[]{AutoCalcStatusEnum.RUNNING.getValue()});
        if(QueryServiceHelper.exists("sca_salorderstdcalclog", new QFilter[]{filter, statusFilter})){
            this.getView().showTipNotification(ResManager.loadKDString("存在日志状态为运行中的数据，请重新选择。", "SalOrderStdCalcLogListPlugin_5", "macc-sca-form", new Object[0]));
            return;
        }

        // Selected logs are split into those in status "02" and all the others.
        DynamicObjectCollection logs = QueryServiceHelper.query("sca_salorderstdcalclog", "id,status", new QFilter[]{filter});
        List<Long> successBills = new ArrayList<>(10), otherBills = new ArrayList<>(10);
        for(DynamicObject log : logs){
            long id = log.getLong("id");
            String status = log.getString("status");
            if("02".equals(status)){
                successBills.add(id);
            }else{
                otherBills.add(id);
            }
        }

        // The condition comes down to: no status-02 log, or at least one other log. Example: 3
        // logs in "02" plus 2 others land here and only the 2 others are recalculated, while the 3
        // are left as they are; only a selection made entirely of "02" logs reaches the
        // confirmation branch.
        if(CadEmptyUtils.isEmpty(successBills) || (!CadEmptyUtils.isEmpty(otherBills) && !CadEmptyUtils.isEmpty(successBills))){
            String progressId = UUID.randomUUID().toString();
            // The lambda runs under ProgressHelper with a fresh progress id that is also passed to
            // the service; its outcome goes into the page cache for closedCallBack to read when
            // the dialog closes with closeBack_doCalc.
            ProgressHelper.excute(this.getView(), progressId,
                    ResManager.loadKDString("跟踪号成本卷算", "SalOrderStdCalcLogListPlugin_22", "macc-sca-form", new Object[0]), () -> {
                try {
                    DispatchServiceHelper.invokeBizService("macc", "cad", "StdCostService", "doCalcForManu", new Object[]{otherBills, progressId});
                    this.getPageCache().put("responseInfo", "success");
                } catch (Exception e) {
                    logger.error("手工调用卷算微服务失败。", e);
                    // On failure the logs get status "03", operation type "1", one more try and
                    // the error text through updateSalOrderLogs, so the list shows the failure
                    // after the refresh.
                    updateSalOrderLogs(otherBills, "03", Boolean.TRUE,
                            ResManager.loadKDString("调用卷算微服务失败", "SalOrderStdCalcLogListPlugin_7", "macc-sca-form", new Object[0]));

                    this.getPageCache().put("responseInfo", "fail");
                }
            }, new CloseCallBack(this.getClass().getName(), closeBack_doCalc));
        }else if(CadEmptyUtils.isEmpty(otherBills) && !CadEmptyUtils.isEmpty(successBills)){
            // The ids have to outlive the confirmation dialog, so they are serialized into the
            // page cache under "clacIds" for confirmCallBack.
            this.getView().getPageCache().put("clacIds", SerializationUtils.toJsonString(successBills));
            this.getView().showConfirm(ResManager.loadKDString("当前选中的日志均为成功状态，重新执行将会删除原先的计算结果，是否继续？", "SalOrderStdCalcLogListPlugin_8", "macc-sca-form", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callback_confirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes answer to the callback_confirm dialog proceeds; Cancel leaves the logs and
        // their earlier results unchanged.
        if("callback_confirm".equals(callBackId) && MessageBoxResult.Yes == e.getResult()){
            String calcIdStr = this.getView().getPageCache().get("clacIds");
            if(CadEmptyUtils.isEmpty(calcIdStr)) return;

            // The cached JSON is turned back into a list, and the same recalculation task as in
            // logReLaunchForManual runs for these all-success logs.
            List<Long> calcIds = (List<Long>)SerializationUtils.fromJsonString(calcIdStr, List.class);
            String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(this.getView(), progressId,
                    ResManager.loadKDString("卷算", "SalOrderStdCalcLogListPlugin_23", "macc-sca-form", new Object[0]), () -> {
                try {
                    DispatchServiceHelper.invokeBizService("macc", "cad", "StdCostService", "doCalcForManu", new Object[]{calcIds, progressId});
                    this.getPageCache().put("responseInfo", "success");
                } catch (Exception exp) {
                    logger.error("手工调用卷算微服务失败。", exp);
                    updateSalOrderLogs(calcIds, "03", Boolean.TRUE,
                            ResManager.loadKDString("调用卷算微服务失败", "SalOrderStdCalcLogListPlugin_7", "macc-sca-form", new Object[0]));
                    this.getPageCache().put("responseInfo", "fail");
                }
            }, new CloseCallBack(this.getClass().getName(), closeBack_doCalc));
        }
    }

    /**
     * Adds a fresh log row for each selected log by copying its fields, rather than changing the
     * existing rows; the check first refuses the whole selection if any selected log is in
     * NOT_EXECUTE status or has cost type 0.
     */
    private void logReLaunch(List<Long> ids) {
        List<QFilter> filters = Lists.newArrayList();
        filters.add(new QFilter("id", "in", ids));
        QFilter statusFilter = new QFilter("status", "in", new String[]{AutoCalcStatusEnum.NOT_EXECUTE.getValue()});
        // The OR joins the two conditions and the id filter is ANDed with them, so either
        // condition on any one selected row triggers the tip.
        statusFilter.or(new QFilter("costtype", "=", 0L));
        filters.add(statusFilter);
        if(QueryServiceHelper.exists("sca_salorderstdcalclog", filters.toArray(new QFilter[0]))){
            this.getView().showTipNotification(ResManager.loadKDString("存在日志状态为未执行或者成本类型为空的数据，请重新选择。", "SalOrderStdCalcLogListPlugin_9", "macc-sca-form", new Object[0]));
            return;
        }
        // Rows are inserted in one batch on the "cal" route; an empty result skips the insert but
        // success is still reported.
        final List<Object[]> logParamObjs = Lists.newArrayListWithExpectedSize(ids.size());
        DataSet ds = getSelectDs(ids);
        for(Row row : ds){
            Object[] param  = getParam(row.getLong("org"), row.getLong("manuorg"), row.getLong("costtype"), row.getLong("targetcosttype"),
                    row.getString("salorderno"), row.getInteger("salorderseq"),
                    row.getLong("salorderentryid"), AutoCalcStatusEnum.NOT_EXECUTE.getValue(), row.getLong("material"),
                    row.getLong("auxpty"), row.getLong("configuredcode"),
                    row.getLong("tracknumber"), row.getDate("salOrderAuditTime"), row.getString("operationtype"),
                    ResManager.loadKDString("重新发起的行。", "SalOrderStdCalcLogListPlugin_10", "macc-sca-form", new Object[0]));
            logParamObjs.add(param);
        }
        if(!logParamObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("cal"), INSERT_SALORDERSTDCALC_SQL, logParamObjs);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "SalOrderStdCalcLogListPlugin_11", "macc-sca-form", new Object[0]));
        this.getView().invokeOperation("refresh");
    }

    /**
     * Builds the INSERT parameters in column order: a new long id, sync date and operation date
     * set to now, last execution date null, try count 0, the status column fixed to "00", and the
     * current user as operator.
     */
    private Object[] getParam(Long org, Long manuOrg, Long costType, Long targetcosttype, String salOrderNo,
                              int salOrderSeq, Long salOrderEntryId, String status, Long material,
                              Long auxpty, Long configuredCode, Long trackNumber, Date salOrderAuditTime, String opType,
                              String log){
        return new Object[]{ID.genLongId(), org, manuOrg, costType, targetcosttype, new Date(), salOrderNo,
                salOrderSeq, salOrderEntryId, material, auxpty, configuredCode, trackNumber,
                salOrderAuditTime, opType,  "00", null, 0, log, RequestContext.get().getCurrUserId(), new Date()};
    }

    /**
     * Reads the fields that logReLaunch copies as a DataSet, filtered by id only, with no
     * ordering.
     */
    private DataSet getSelectDs(List<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        return QueryServiceHelper.queryDataSet("getSelectDs", "sca_salorderstdcalclog"
                , "id,org,manuorg,costtype,targetcosttype,salorderno,salorderseq,salorderentryid,operationtype,material,auxpty,configuredcode,tracknumber,salorderaudittime,status"
                , filter.toArray(), null);
    }

    /**
     * Cancels the logs through direct SQL in batches so that each IN list stays bounded.
     */
    private void logCancel(List<Long> ids, String log) {

        StringBuilder sb = new StringBuilder();
        int size = 0;
        // Operator and date are captured once, so every batch carries the same user and timestamp.
        Object[] paramArray = new Object[]{RequestContext.get().getCurrUserId(), new Date()};
        for(Long billId:ids) {
            size++;
            sb.append(billId).append(",");
            // A batch is flushed when the counter passes 50, that is at 51 ids. Example: 120 ids
            // give statements for 51 and 51 ids in the loop and the remaining 18 in the tail step
            // below.
            if(size > 50) {
                String sql = String.format(UPDATE_SALORDERSTDCALC_CANCEL_LOG,
                        sb.toString().substring(0, sb.length() - 1));
                doSqlExecute(DBRoute.of("cal"), sql, paramArray);
                sb.delete(0, sb.length());
                size = 0;
            }
        }

        // Ids left after the last full batch are written here; with no ids nothing is executed,
        // yet success is still shown and the list refreshed.
        if(sb.length() > 0) {
            String sql = String.format(UPDATE_SALORDERSTDCALC_CANCEL_LOG,
                    sb.toString().substring(0, sb.length() - 1));
            doSqlExecute(DBRoute.of("cal"), sql, paramArray);
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "SalOrderStdCalcLogListPlugin_11", "macc-sca-form", new Object[0]));
        this.getView().invokeOperation("refresh");
    }

    private void doSqlExecute(DBRoute cal, String sql, Object[] paramArray) {
        DB.execute(cal, sql, paramArray);
    }

    /**
     * Returns true when any of the given logs has a status outside the given array.
     */
    private boolean existsRow(List<Long> ids,String[] status){
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("status", "not in", status);
        return QueryServiceHelper.exists("sca_salorderstdcalclog", filter.toArray());
    }

    /**
     * 组织、核算组织、成本类型关系：
     * 1.根据单据的生产组织找到对应的核算组织，再通过成本类型组织过滤出成本类型；
     * 2.如果核算组织启用工厂视图，则按对应的存货组织过滤；
     * 3.如果核算组织没有启用工厂视图，则按核算组织过滤。
     *
     * manuOrgCostTypeMap(KEY:生产组织;value:List<ThreeTuple<核算组织、成本类型、分录成本类型>>)
     */

    private Map<Long, List<ThreeTuple>> getCostTypeAndOrg(DynamicObjectCollection businessBills){
        // Empty input returns an empty map without any org lookups.
        Map<Long, List<ThreeTuple>> manuOrgCostTypeMap = new HashMap<>(16);
        if(CadEmptyUtils.isEmpty(businessBills)) return manuOrgCostTypeMap;

        Map<Long, Long> manuAccountOrgMap = new HashMap<>(16);
        // Each bill's proorg is mapped to the first accounting org related to it; bills with the
        // same proorg overwrite one entry, and a proorg without a related accounting org is left
        // out.
        for(DynamicObject businessBill : businessBills){
            long manuOrg = businessBill.getLong("proorg");
            OrgRelationParam param = new OrgRelationParam();
            param.setFromViewType("10");//生产视图
            param.setToViewType("04");//核算视图
            param.setOrgId(manuOrg);
            param.setIncludeSelf(true);
            List<Long> fromOrgs = OrgUnitServiceHelper.getBizRelationOrgIds(param);
            if(!CadEmptyUtils.isEmpty(fromOrgs)) manuAccountOrgMap.put(manuOrg, fromOrgs.get(0));
        }
        logger.info("销售订单，生产组织和核算组织关系Map个数：" + manuAccountOrgMap.size());

        for(Map.Entry<Long, Long> entry:manuAccountOrgMap.entrySet()){
            Long manuOrg = entry.getKey();
            Long org = entry.getValue();
            boolean enableFactory = OrgHelper.isOrgEnableMultiFactory(org);
            // Cost-type org rows are restricted to cost type type "0", bizstatus "1" and a
            // validity window that contains the current time.
            QFilter filter = new QFilter("costtype.type", "=", "0");
            filter.and("bizstatus", "=", "1");
            filter.and("effectdate", "<=", new Date());
            filter.and("invaliddate", ">", new Date());
            if(enableFactory){
                OrgRelationParam param = new OrgRelationParam();
                param.setFromViewType("04");//核算视图
                param.setToViewType("05");
                param.setOrgId(manuOrg);
                param.setIncludeSelf(true);
                List<Long> allToOrg = OrgUnitServiceHelper.getBizRelationOrgIds(param);
                filter.and("storageorgunit","=", CadEmptyUtils.isEmpty(allToOrg)?Long.valueOf(0L):allToOrg.get(0));//存货组织
            }else{
                OrgRelationParam param = new OrgRelationParam();
                param.setFromViewType("10");//生产视图
                param.setToViewType("04");//核算视图
                param.setOrgId(manuOrg);
                param.setIncludeSelf(true);
                List<Long> fromOrgs = OrgUnitServiceHelper.getBizRelationOrgIds(param);//核算Org
                // The accounting org found earlier is kept when it is among the related orgs,
                // otherwise the first related one is used, and 0 when there are none.
                filter.and("calorg","=", CadEmptyUtils.isEmpty(fromOrgs)?Long.valueOf(0L):(fromOrgs.contains(org)?org:fromOrgs.get(0)));//核算组织
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype.id as costType"
                    , new QFilter[]{filter});

            Set<Long> costTypes = new HashSet<>(5);
            for(DynamicObject obj : dynamicObjects){
                long costType = obj.getLong("costType");
                if(!CadEmptyUtils.isEmpty(costType)) costTypes.add(costType);
            }

            // A second query keeps only enabled cost types that have an entry with costtypeattr
            // "1", reading that entry's cost type for each row.
            QFilter costTypeFilter = new QFilter("id", "in", costTypes);
            costTypeFilter.and("enable", "=", "1");
            costTypeFilter.and("costtypeentry.costtypeattr", "=", "1");

            DynamicObjectCollection costTypeObjs = QueryServiceHelper.query("cad_costtype", "id,costtypeentry.costtype.id as costtype"
                    , new QFilter[]{costTypeFilter});

            ThreeTuple threeTuple;
            for(DynamicObject costTypeObj:costTypeObjs){
                Long costType = costTypeObj.getLong("costtype");
                if(CadEmptyUtils.isEmpty(costType)) continue;

                // Tuple order is accounting org, cost type id, entry cost type id; one
                // manufacturing org can collect several tuples.
                threeTuple = new ThreeTuple(org, costTypeObj.getLong("id"), costType);
                manuOrgCostTypeMap.computeIfAbsent(manuOrg, p -> new ArrayList<>()).add(threeTuple);
            }
        }

        return manuOrgCostTypeMap;
    }

    /**
     * Loads the given logs and sets status, operation type ("1" when isCalc, else "2") and
     * execlog, then saves them in one update call; isCalc is unboxed, so it must not be null.
     */
    public static void updateSalOrderLogs(List<Long> salOrderLogIds, String status, Boolean isCalc, String errInfo){
        QFilter filter = new QFilter("id", "in", salOrderLogIds);
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog",
                "status,operationtype,trytimes,lastexecdate,execlog", new QFilter[]{filter});
        for(DynamicObject log : logs){
            log.set("status", status);
            log.set("operationtype", isCalc?"1":"2");
            // Every status other than "01" counts as an attempt: trytimes rises by one and
            // lastexecdate is set to now, for example status "03" with trytimes 2 leaves trytimes
            // 3.
            if(!"01".equals(status)){
                int time = log.getInt("trytimes");
                log.set("trytimes", time  + 1);
                log.set("lastexecdate", TimeServiceHelper.now());
            }

            log.set("execlog", errInfo);
        }
        SaveServiceHelper.update(logs);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Both switches are checked on every click: one on the item key for the bill type backfill
        // and one on the operation key, where refresh calls StdCalculateHelper.updateDataStatus.
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "billtypeupdate":
                updateData();
                break;
        }
        String operationKey = evt.getOperationKey();
        switch (operationKey){
            case "refresh":
                //刷新按钮
                StdCalculateHelper.updateDataStatus();
                break;
        }
    }

    private void updateData() {
        // Targets logs whose srcbill is null or a single space.
        QFilter filter = new QFilter("srcbill", "is null", null);
        filter.or(new QFilter("srcbill", "=", " "));
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog",
                "salorderentryid,billtype", new QFilter[]{filter}, null);
        if(CadEmptyUtils.isEmpty(logs)){
            this.getView().showTipNotification(ResManager.loadKDString("没有需要升级的数据", "SalOrderStdCalcLogListPlugin_24", "macc-sca-form", new Object[0]));
            return;
        }
        List<Long> billEntryIds = new ArrayList<>(10);
        for(DynamicObject log : logs){
            long salOrderEntryId = log.getLong("salorderentryid");
            if(!CadEmptyUtils.isEmpty(salOrderEntryId)) billEntryIds.add(salOrderEntryId);
        }
        // Bill types are looked up by sales-order entry id; a log whose entry is not found keeps
        // its current bill type and is not saved.
        filter = new QFilter("billentry.id", "in", billEntryIds);
        DynamicObjectCollection orders = QueryServiceHelper.query("sm_salorder", "billentry.id entryId,billtype", new QFilter[]{filter});
        Map<Long, Long> entryIdBillTypeMap = new HashMap<>(16);
        for(DynamicObject order: orders){
            long entryId = order.getLong("entryId");
            if(CadEmptyUtils.isEmpty(entryId)) continue;

            entryIdBillTypeMap.put(entryId, order.getLong("billtype"));
        }
        List<DynamicObject> updateDyos = new ArrayList<>(10);
        for(DynamicObject log : logs){
            long salOrderEntryId = log.getLong("salorderentryid");
            if(entryIdBillTypeMap.containsKey(salOrderEntryId)){
                log.set("billtype", entryIdBillTypeMap.get(salOrderEntryId));
                updateDyos.add(log);
            }
        }
        // Saves at most 10000 objects per update call.
        Lists.partition(updateDyos, 10000).forEach(list -> SaveServiceHelper.update(list.toArray(new DynamicObject[0])));
        this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "SalOrderStdCalcLogListPlugin_25", "macc-sca-form", new Object[0]));
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // For each cell whose formatted value is null or differs from both link captions, the
        // column key is added to the no-link keys, so only cells showing one of those captions
        // render as hyperlinks.
        if (evt.getFormatValue() == null ||
                (!evt.getFormatValue().toString().equals(ResManager.loadKDString("联查跟踪号成本自动卷算报告", "SalOrderStdCalcLogListPlugin_26", "macc-sca-form", new Object[0]))
                 && !evt.getFormatValue().toString().equals(ResManager.loadKDString("联查更新报告", "SalOrderStdCalcLogListPlugin_27", "macc-sca-form", new Object[0])))) {
                    evt.getNoLinkKey().add(((ColumnDesc) evt.getSource()).getKey());
                 }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link handling is cancelled and a task record page is opened instead.
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object pkVal = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        if(pkVal == null) return;

        QFilter filter = new QFilter("id", "=", pkVal);
        DynamicObject log = QueryServiceHelper.queryOne("sca_salorderstdcalclog", "execlog,updatelog,calctaskid,updatetaskid",
                new QFilter[]{filter});
        if(log == null) return;

        // With neither task id set there is no record to open.
        long calcTaskId = log.getLong("calctaskid");
        long updateTaskId = log.getLong("updatetaskid");
        if(CadEmptyUtils.isEmpty(calcTaskId) && CadEmptyUtils.isEmpty(updateTaskId)) return;

        String execlog = log.getString("execlog");
        String updatelog = log.getString("updatelog");

        BillShowParameter formShowParameter = new BillShowParameter();
        // execlog is checked first, so a log carrying both captions opens the calculation task;
        // both branches open cad_calctaskrecord and differ only in primary key and caption.
        if(ResManager.loadKDString("联查跟踪号成本自动卷算报告", "SalOrderStdCalcLogListPlugin_26", "macc-sca-form", new Object[0]).equals(execlog)){
            formShowParameter.setFormId("cad_calctaskrecord");
            formShowParameter.setPkId(calcTaskId);
            formShowParameter.setCaption(ResManager.loadKDString("跟踪号成本自动卷算报告", "SalOrderStdCalcLogListPlugin_28", "macc-sca-form", new Object[0]));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }else if(ResManager.loadKDString("联查更新报告", "SalOrderStdCalcLogListPlugin_27", "macc-sca-form", new Object[0]).equals(updatelog)){
            formShowParameter.setFormId("cad_calctaskrecord");
            formShowParameter.setPkId(updateTaskId);
            formShowParameter.setCaption(ResManager.loadKDString("更新报告", "SalOrderStdCalcLogListPlugin_29", "macc-sca-form", new Object[0]));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }
        this.getView().showForm(formShowParameter);
        super.billListHyperLinkClick(args);
    }
}
