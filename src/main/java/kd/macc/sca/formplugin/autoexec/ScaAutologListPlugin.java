/*
 * Handles two list operations on auto-calculation log records: relaunching selected rows and
 * cancelling them. afterDoOperation collects the selected primary keys and dispatches on the
 * operation key to logReLaunch or logCancel. Relaunch refuses any selection that contains a row
 * without a cost account. Otherwise it batch-inserts fresh not-executed log rows, groups cost
 * accounts by accounting org, and starts the auto-calc service once on the autocalc thread pool.
 * Cancel checks the status of every selected row, then updates them with raw SQL in chunks on the
 * cal route. Both paths notify the user and refresh the list at the end.
 */
package kd.macc.sca.formplugin.autoexec;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.id.ID;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.sca.servicehelper.CostCalcServiceHelper;

import org.apache.commons.lang.time.DateUtils;

public class ScaAutologListPlugin extends BaseOrgAndCostAccountListPlugin {

    private static final Log logger = LogFactory.getLog(ScaAutologListPlugin.class);

    private static final String OP_RELAUNCH = "logrelaunch";
    private static final String OP_RECANCEL = "recancel";
    /**
     * The %s is filled with a comma-separated id list built in logCancel; the two placeholders
     * take the current user id and the operation time, and fstatus is set to the fixed code
     * written here.
     */
    private static final String UPDATE_AUTOCALC_CANCEL_LOG = "update t_sca_autocalclog set fstatus='05',foperatorid=?,foperdate=? where fid in(%s)";
    /**
     * Fifteen positional values supplied in exactly this order by getParam, so any column change
     * must be mirrored there.
     */
    private static final String INSERT_AUTOCALC_SQL = "INSERT INTO t_sca_autocalclog (fid,fbiztype,forderentryid,fmanuorgid,"
        + "forderno,forderentryseq,fsyncdate,fstatus,flastexecdate,ftrytimes,forgid,fcostaccountid,fexeclog,foperatorid,foperdate)"
        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String itemKey = e.getOperateKey();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRow = listview.getSelectedRows();
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : selectedRow) {
            // The cast requires list primary keys to be Long values; any other key type throws
            // ClassCastException here.
            ids.add((Long) row.getPrimaryKeyValue());
        }
        // Operation keys other than the two constants fall through and do nothing; an empty
        // selection reaches the handlers as an empty id list.
        switch (itemKey) {
            case OP_RELAUNCH:
                logReLaunch(ids);
                break;
            case OP_RECANCEL:
                logCancel(ids, " ");
                break;
            default:
                break;
        }
    }

    /**
     * 重新发起
     * @param ids
     */
    private void logReLaunch(List<Long> ids) {
        // 校验是否存在成本账簿为空的数据
        List<QFilter> filters = Lists.newArrayList();
        // A single selected row with cost account 0 aborts the whole relaunch, so nothing is
        // inserted and no calculation is started.
        filters.add(new QFilter("id", "in", ids));
        QFilter costAccountFilter = new QFilter("costaccount", "=", 0L);
        filters.add(costAccountFilter);
        if (QueryServiceHelper.exists("sca_autocalclog", filters.toArray(new QFilter[] {}))) {
            this.getView().showTipNotification(ResManager.loadKDString("存在成本账薄为空的数据，请重新选择。", "ScaAutologListPlugin_4", "macc-sca-form", new Object[] {}));
            return;
        }
        // Sized to the selection because each selected row yields at most one insert.
        List<Object[]> logParamObjs = Lists.newArrayListWithExpectedSize(ids.size());
        DataSet ds = this.getSelectDs(ids);
        // Cut-off is exactly 24 hours before now. A not-executed row synced 2 hours ago is
        // skipped, while one synced 30 hours ago gets a new log row.
        Date preDay = DateUtils.addDays(new Date(), -1);
        Map<Long, Set<Long>> orgAccountMap = new HashMap<>(16);
        try {
            for (Row row : ds) {
                Long orgId = row.getLong("org");
                Long costaccountId = row.getLong("costaccount");
                // Only rows with both ids non-empty feed the service call, but such a row can
                // still get a new log row below.
                if (!CadEmptyUtils.isEmpty(orgId) && !CadEmptyUtils.isEmpty(costaccountId)) {
                    // The set drops repeated accounts per org; rows for org 1 with accounts 7, 7
                    // and 8 give {1: [7, 8]}.
                    orgAccountMap.computeIfAbsent(orgId, t -> new HashSet<>()).add(costaccountId);
                }
                Date syncdate = row.getDate("syncdate");
                if (syncdate != null && syncdate.getTime() > preDay.getTime()
                    && AutoCalcStatusEnum.NOT_EXECUTE.getValue().equals(row.getString("status"))) {
                    continue;
                }
                // 加新执行日志
                Object[] param = this.getParam(row.getString("biztype"), row.getLong("orderentryid"), row.getLong("manuorg"),
                    row.getString("orderno"), row.getLong("orderentryseq"), AutoCalcStatusEnum.NOT_EXECUTE.getValue(),
                    orgId, costaccountId,
                    ResManager.loadKDString("重新发起的行。", "ScaAutologListPlugin_1", "macc-sca-form", new Object[] {}));
                logParamObjs.add(param);
            }
        } finally {
            // Closing in finally releases the DataSet even when reading a row throws.
            ds.close();
        }
        // Skips the insert call when every row was filtered out by the sync-date check.
        if (!logParamObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("cal"), INSERT_AUTOCALC_SQL, logParamObjs);
        }

        // The service runs asynchronously after the inserts, so the success notice below appears
        // before calculation ends, and a mutex conflict is only logged, never shown to the user.
        ThreadPools.executeOnce("autocalc", new Runnable() {
            @Override
            public void run() {
                boolean isMutex = callService(orgAccountMap);
                if (isMutex) {
                    logger.error("自动结算重新发起-有任务正在执行，请稍后再试。");
                }
            }
        });

        this.getView().showSuccessNotification(ResManager
            .loadKDString("重新发起成功，请刷新后查询执行状态。", "ScaAutologListPlugin_6", "macc-sca-form", new Object[] {}));
        // 刷新
        ((IListView) this.getView()).refresh();
    }

    /**
     * 调用自动结算
     * @param orgAccountMap
     * @return boolean
     */
    private boolean callService(Map<Long, Set<Long>> orgAccountMap) {
        // Returns true if any org's result contains "mutex". The loop still calls every org
        // instead of stopping at the first conflict, and an empty map returns false without any
        // call.
        boolean isMutex = false;
        if (orgAccountMap.isEmpty()) {
            return isMutex;
        }
        String operKey = "PAGEAUTOCALC";
        for (Map.Entry<Long, Set<Long>> entry : orgAccountMap.entrySet()) {
            String result = CostCalcServiceHelper.autoFinishCalc(entry.getKey(), new ArrayList<>(entry.getValue()),
                operKey);
            if (!StringUtils.isEmpty(result) && result.contains("mutex")) {
                isMutex = true;
            }
        }
        return isMutex;
    }

    /**
     * 获取insert的参数
     * @param biztype 业务类型
     * @param entryId 工单分录Id
     * @param manuOrgId 生产组织
     * @param orderNo 工单编号
     * @param entrySeq 工单分录号
     * @param status 执行状态
     * @param orgId 核算组织id
     * @param accountId 成本账簿id
     * @param log 执行日志
     * @return Object[] 参数
     */
    private Object[] getParam(String biztype, Long entryId, Long manuOrgId, String orderNo, Long entrySeq,
        String status, Long orgId, Long accountId, String log) {
        // Each call generates a fresh long id. Sync date and operator date are both the current
        // time, last exec date is null and the try count starts at 0, in INSERT_AUTOCALC_SQL
        // column order.
        return new Object[] {ID.genLongId(), biztype, entryId, manuOrgId, orderNo,
            entrySeq, new Date(), status, null, 0, orgId, accountId, log,
            RequestContext.get().getCurrUserId(), new Date()};
    }

    /**
     * 查询待重新发起的数据
     * @param ids 需要重新发起的数据
     * @return DataSet dataset数据
     */
    private DataSet getSelectDs(List<Long> ids) {
        // The field list supplies every column the relaunch loop reads from each Row.
        QFilter filter = new QFilter("id", "in", ids);
        return QueryServiceHelper.queryDataSet("scaautocalclog", "sca_autocalclog",
            "id,orderentryid,manuorg,orderno,orderentryseq,status,biztype,org,costaccount,syncdate",
            filter.toArray(), null);
    }

    /**
     * 反写成本计算日志状态为取消
     * @param ids
     * @param log
     */
    private void logCancel(List<Long> ids, String log) {
        // 状态不为未执行或执行失败时提示
        String[] queryStatus = new String[] {AutoCalcStatusEnum.NOT_EXECUTE.getValue(), AutoCalcStatusEnum.FAIL.getValue()};
        // existsRow is true when some selected row has a status other than not-executed or failed,
        // so one such row blocks the whole cancel.
        if (this.existsRow(ids, queryStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择日志状态为未执行或执行失败的行。",
                "ScaAutologListPlugin_3", "macc-sca-form", new Object[] {}));
            return;
        }
        StringBuilder sb = new StringBuilder();
        int size = 0;
        // One parameter array is shared by every chunk, so all updated rows get the same operator
        // and timestamp.
        Object[] paramArray = new Object[] {RequestContext.get().getCurrUserId(), new Date()};
        for (Long billId : ids) {
            size++;
            sb.append(billId).append(",");
            // The counter is tested after incrementing with size > 50, so each flushed chunk holds
            // 51 ids; 120 ids run as 51, 51 and a final 18.
            if (size > 50) {
                // The substring drops the trailing comma; the ids are Long values, so the IN list
                // holds only digits and commas.
                String sql = String.format(UPDATE_AUTOCALC_CANCEL_LOG, sb.toString().substring(0, sb.length() - 1));
                this.doSqlExecute(DBRoute.of("cal"), sql, paramArray);
                // 清空
                sb.delete(0, sb.length());
                size = 0;
            }
        }
        // Flushes the remainder; after an exact multiple of 51 ids the buffer is empty and no
        // extra statement runs.
        if (sb.length() > 0) {
            String sql = String.format(UPDATE_AUTOCALC_CANCEL_LOG, sb.toString().substring(0, sb.length() - 1));
            this.doSqlExecute(DBRoute.of("cal"), sql, paramArray);
        }
        this.getView().showSuccessNotification(
            ResManager.loadKDString("执行成功。", "ScaAutologListPlugin_2", "macc-sca-form", new Object[] {}));
        ((IListView) this.getView()).refresh();
    }

    private void doSqlExecute(DBRoute cal, String sql, Object[] paramArray) {
        DB.execute(cal, sql, paramArray);
    }

    /**
     * 判断选择的数据是否有执行状态不为未执行或执行失败的数据
     * @param ids 查询数据范围
     * @param queryStatus 查询状态
     * @return 是否存在执行状态不为未执行或执行失败的数据
     */
    private boolean existsRow(List<Long> ids, String[] queryStatus) {
        QFilter filter = new QFilter("id", "in", ids);
        // Matches selected ids whose status is outside the given codes.
        filter.and("status", "not in", queryStatus);
        return QueryServiceHelper.exists("sca_autocalclog", filter.toArray());
    }
}
