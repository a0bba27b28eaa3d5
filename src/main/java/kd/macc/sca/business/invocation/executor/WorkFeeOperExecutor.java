/*
 * Collects work-hour fees for an auto-execution scheme, one org and cost account at a time, and
 * writes the result to the scheme log. It first checks the rows and the executor's permission. It
 * then looks up each org's enabled cost centers. For each cost account it takes a distributed
 * lock, calls the remote importWorkHoursFee service when the app is eca and the operation is
 * import, and messages that row's users with the count. Counts feed sub-detail rows and a success
 * total, and a failed import logs a failure and ends the whole run.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 工时费用归集执行器
 *
 */
public class WorkFeeOperExecutor implements Executor {
    private Log logger = LogFactory.getLog(WorkFeeOperExecutor.class);

    /**
     * Entity used for the permission check and for the log entries.
     */
    private String entityName;
    /**
     * Operation key that selects the import path and the kind of success text.
     */
    private String operKey;

    public WorkFeeOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {

        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, this.operKey, FAIL);
            return false;
        }

        // Checks the scheme executor for a specific permission on the entity within the scheme's
        // app; without it, a NO_PERM failure is logged and nothing runs.
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), entityName, "80513208000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, this.operKey, NO_PERM);
            return false;
        }

        int sum = 0;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
        // Maps each org to its cost accounts; orgs whose list is null or empty are skipped below.
        Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds, autoExecSchemeDTO.getAppnum());
        for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
            List<Long> costAccounts = orgCostAccount.getValue();
            if (CollectionUtils.isEmpty(costAccounts)) {
                continue;
            }
            QFilter qFilter = new QFilter("accountorg", "=", orgCostAccount.getKey());
            qFilter.and("enable","=", Boolean.TRUE);
            qFilter.and("orgduty", "=", 4L);

            // Primary keys of the org's enabled cost centers with orgduty 4, converted to Long
            // through their string form; the same list is passed to every import for that org.
            List<Object> costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", qFilter.toArray(), null, -1);
            List<Long> costCenterIds = new ArrayList<>(costCenterIdList.size());
            costCenterIdList.forEach(s -> costCenterIds.add(Long.parseLong(String.valueOf(s))));

            for (Long costAccount : costAccounts) {
                DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccount);
                // Users tied to this org and cost account in the scheme rows; they receive the
                // result message.
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount, orgCostAccountUserList);
                Integer sucQty = 0;

                // The lock key joins the class name, the org id and the cost account id with no
                // separator.
                String lockId = "WorkFeeOperExecutor" + orgCostAccount.getKey() + costAccount;
                DLock lock = DLock.create(lockId, ResManager.loadKDString("\u81ea\u52a8\u6267\u884c-\u5de5\u65f6\u8d39\u7528\u5f52\u96c6\u9501", "WorkFeeOperExecutor_0", "macc-sca-form", new Object[0]));
                try {
                    boolean isLocked = lock.tryLock();
                    // If the lock is not acquired, continue runs finally to close the lock and
                    // skips this cost account, so no row is added and no message is sent.
                    if (!isLocked) {
                        continue;
                    }

                    // Only eca import does any work. For other apps or operations, the lock is
                    // taken and released, no row is added, and users are told of 0 records.
                    if ("eca".equals(autoExecSchemeDTO.getAppnum()) && EntityOperEnum.OPER_IMPORT.getValue().equals(this.operKey)) {
                        try {
                            Map<String, String> resultInfo = executeInvoke(orgCostAccount.getKey(), costAccount, currentPeriod.getLong("id"), costCenterIds, autoExecSchemeDTO.getAppnum());
                            // A missing successQty counts as 0; a non-numeric value throws and is
                            // handled as a failed import.
                            Integer successQty = resultInfo.get("successQty") != null ? Integer.valueOf(resultInfo.get("successQty")) : 0;

                            sum += successQty;
                            sucQty = successQty;
                            schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, successQty));
                        } catch (Exception e) {
                            String detail = String.format(ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u3010%s\u3011\u5f15\u5165\u6570\u636e\u5931\u8d25\u3002", "WorkFeeOperExecutor_1", "macc-sca-form", new Object[0]), ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey()));
                            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, this.operKey, detail);
                            logger.error(e);
                            // Returns from inside the outer try, so finally still closes the lock.
                            // Rows gathered for earlier cost accounts are not written, and no
                            // success entry follows.
                            return false;
                        }
                    }
                } catch (Exception e) {
                    // Exceptions raised outside the inner import block are only logged; the loop
                    // goes on to the message and the next cost account.
                    logger.error(e);
                } finally {
                    if (lock != null) {
                        lock.close();
                    }
                }

                if (!userIds.isEmpty()) {
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("\u5de5\u65f6\u8d39\u7528\u5f52\u96c6\u6267\u884c\u6210\u529f\uff0c\u6570\u636e%s\u6761\u3002", "WorkFeeOperExecutor_2", "macc-sca-form", new Object[0]), sucQty));
                }
            }

        }

        // Import runs report the summed count with SUCCESSIMPORTER together with the sub-detail
        // rows; other operations log the plain SUCCESS text without rows.
        if (EntityOperEnum.OPER_IMPORT.getValue().equals(this.operKey)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, this.operKey, String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
        } else {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, this.operKey, SUCCESS);
        }
        return true;
    }


    /**
     * Calls the eca work-hours fee service with a trailing null argument and casts the result to a
     * map of strings; execute reads only its successQty entry.
     */
    private Map<String, String> executeInvoke(Long orgId, Long costAccount, long periodId, List<Long> costCenterIds, String appNum) {
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "eca", "WorkHoursFeeService", "importWorkHoursFee", new Object[]{orgId, costAccount, periodId, costCenterIds, appNum, null});
    }

}
