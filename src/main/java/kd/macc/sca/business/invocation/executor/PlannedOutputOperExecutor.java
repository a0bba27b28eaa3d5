/*
 * Imports planned-output quantities from the internal system for each org of an automatic
 * execution scheme, one org at a time. After the operation-key, empty-list and permission checks,
 * it maps orgs to cost centers and takes a per-org distributed lock. It then calls the remote
 * importPlannedOut service and adds the returned successQty to a running total and to a per-org
 * sub-detail, then messages the org's users. The total, the sub-details and a success flag shared
 * across the loop feed one final scheme log entry. A failed org gets its own log line and clears
 * the flag, but the loop goes on to the next org.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

public class PlannedOutputOperExecutor implements Executor {
    private Log logger = LogFactory.getLog(PlannedOutputOperExecutor.class);
    private String operKey;
    public PlannedOutputOperExecutor(String operKey) {
        this.operKey = operKey;
    }
    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Only the system-import operation key is handled; any other key returns false with no
        // log.
        if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
            return false;
        }
        int sum = 0;
        boolean success = true;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // A null or empty list logs FAIL and returns false before permissions are checked.
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    "cad_plannedoutputbill", operKey, FAIL);
            return false;
        }
        // The scheme's executor user must hold the given specific permission on the planned-output
        // bill in the scheme's app; otherwise a NO_PERM failure is logged and nothing is imported.
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
                autoExecSchemeDTO.getAppnum(), "cad_plannedoutputbill", "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    "cad_plannedoutputbill", operKey, NO_PERM);
            return false;
        }

        // 根据组织跟自动执行方案用户组织关联关系，获取可使用的组织
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        // 根据组织跟自动执行方案用户组织关联关系，获取组织对应的成本中心
        Map<Long, List<Long>> orgCostCenterMap = ScaAutoExecShemeHelper.getOrgCostCenterMap(orgList);
        // An org with an empty cost-center list is skipped with no sub-detail, no message and no
        // effect on the success flag.
        for (Map.Entry<Long, List<Long>> orgCostCenter : orgCostCenterMap.entrySet()) {
            // 根据组织跟自动执行方案用户组织关联关系，获取组织对应的成本中心
            List<Long> costCenters = orgCostCenter.getValue();
            // 没有成本中心则跳过
            if (CollectionUtils.isEmpty(costCenters)) {
                continue;
            }
            // 根据组织跟自动执行方案用户组织关联关系获取组织关联的成本示用户，正常一个组织会有一个成本用户，但是也存在一个人匹配多个组织的时候
            List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(orgCostCenter.getKey(), orgCostAccountUserList);
            // 根据执行方案里的成本账户用户组织及当前组织的成本中心调用计划生产数量的API:

            //处理同一个组织多个执行方案的情况
            Integer sucQty = 0;
            // The lock id is the class name plus the org id, so two schemes running at once for
            // the same org cannot import it together. The run that fails tryLock skips the org
            // with no log line, sub-detail or message.
            final String lockId = "PlannedOutputOperExecutor" + orgCostCenter.getKey();
            DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-计划生产数量自动归集锁", "PlannedOutputOperExecutor_0", "macc-sca-form", new Object[0]));
            try {
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    //若是有相同的组织
                    continue;
                }
                // Arguments are positional: the org id second, its cost centers third and the
                // scheme's app number sixth, with the rest null.
                Map<String, String> resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "plannedOutputService",
                        "importPlannedOut",
                        new Object[]{null, orgCostCenter.getKey(), costCenters, null, null, autoExecSchemeDTO.getAppnum(), null});
                // A missing successQty counts as 0, and a non-numeric value throws into the catch
                // below. For example, "12" adds 12 to both sum and sucQty, while "0" adds nothing.
                Integer successQty = Integer.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
                if (resultInfo != null) {
                    if (successQty > 0) {
                        sum += successQty;
                        sucQty = sucQty + successQty;
                    }
                }
                // A sub-detail is recorded for every org whose call returned, including a count of
                // 0.
                schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostCenter.getKey(), 0L, 0L, successQty));
            } catch (Exception e) {
                // A failure for one org gets its own line and the loop goes on. The message below
                // is not sent for that org.
                String detail = String.format(ResManager.loadKDString("核算组织【%s】从内部系统引入失败。", "PlannedOutputOperExecutor_2", "macc-sca-form", new Object[0]), ScaAutoExecShemeHelper.getNameById("bos_org", orgCostCenter.getKey()));
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, "cad_plannedoutputbill", operKey, detail);
                success = false;
                logger.error(e);
                continue;
            } finally {
                // The finally block closes the lock on every path, including the continue after a
                // failed tryLock and the continue in the catch.
                if (lock != null) {
                    lock.close();
                }
            }
            // 向用户发系统消息，内容为“计划产量归集执行成功，引入数据*条。”
            if (!userIds.isEmpty()) {
                SendMessageHelper.sendMCMessage(userIds,
                        String.format(ResManager.loadKDString("计划产量归集执行成功，引入数据%s条。",
                                "PlannedOutputOperExecutor_1",
                                "macc-sca-form", new Object[0]), sucQty));
            }
        }
        // 执行记录日志文案为“引入数据*条”
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, success ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(),
                "cad_plannedoutputbill", operKey, String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
        // Returns false and logs FAIL when an org's import failed; skipped or locked orgs do not
        // count.
        return success;
    }
}
