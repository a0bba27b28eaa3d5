/*
 * Runs the import-data step of material consumption allocation for an automatic execution scheme,
 * using the entity name the caller passes in. After the operation-key, organization-list and
 * permission checks, it builds each organization's cost accounts and its permitted manufacturing
 * organizations and cost centers. For each organization/cost-account pair it takes a distributed
 * lock, finds the cost account's current period and calls the cad importMatAlloc business service.
 * Imported counts are summed into one summary log entry with a sub-detail per pair. A failure adds
 * a per-organization log entry, and after each import that returns, the users tied to that pair
 * get a message.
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
import kd.bos.servicehelper.DispatchServiceHelper;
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
 * 材料耗用分配-引入数据 执行器（sca/aca）
 */
public class MatAllocOperExecutor implements Executor {
    private Log logger = LogFactory.getLog(MatAllocOperExecutor.class);
    /**
     * Entity form number used for the permission check, the cost-center lookup, every log entry
     * and the service call.
     */
    private String entityName;
    private String operKey;

    public MatAllocOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Only the IMPORT operation is handled; any other key returns false and writes no log
        // entry.
        if (!EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
            return false;
        }
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, FAIL);
            return false;
        }
        // 权限
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), entityName, "80513208000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, NO_PERM);
            return false;
        }
        int sum = 0;
        boolean success = true;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        // Column 1 of the same rows holds the cost account ids; the next call pairs them with the
        // organizations as organization to cost accounts.
        List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
        // 组织、成本账簿
        Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds, autoExecSchemeDTO.getAppnum());
        // 组织对应的生产组织（有权限的）和成本中心
        Map<String, Map<Long, List<Long>>> orgManuOrgsCostCenters = ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(
                new ArrayList<>(orgCostAccountMap.keySet()), autoExecSchemeDTO.getAppnum(), entityName);
        // orgManuOrgsCostCenters is read under the keys costcenter and manuorg, each mapping an
        // organization id to a list of ids.
        for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
            Long orgId = orgCostAccount.getKey();
            List<Long> costCenters = orgManuOrgsCostCenters.get("costcenter").get(orgId);
            // An organization with no cost accounts or no cost centers is skipped entirely: no
            // lock, no log entry and no message.
            if (CollectionUtils.isEmpty(orgCostAccount.getValue()) || CollectionUtils.isEmpty(costCenters)) {
                continue;
            }
            for (Long costAccount : orgCostAccount.getValue()) {
                // The users for this pair are resolved before locking, from the rows whose
                // organization and cost account match.
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgId, costAccount, orgCostAccountUserList);
                int sucQty = 0;
                // One lock per organization/cost-account pair, so a pair that is already locked by
                // another run is skipped while the other pairs proceed.
                DLock lock = DLock.create("MatAllocOperExecutor" + orgId + costAccount,
                        ResManager.loadKDString("自动执行-材料耗用分配引入锁", "MatAllocOperExecutor_0", "macc-sca-form", new Object[0]));
                try {
                    // A continue inside try still runs finally, so lock.close() is called whether
                    // or not tryLock succeeded.
                    if (!lock.tryLock()) {
                        continue;
                    }
                    // 取成本账簿的当前期间，无当前期间时不引入也不发送消息
                    DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccount);
                    if (curPeriod == null) {
                        continue;
                    }
                    // The arguments are positional: organization, cost account, period id, cost
                    // centers, manufacturing organizations, app number and entity name. The
                    // service returns its counts as strings.
                    Map<String, String> resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad",
                            "matAllocService", "importMatAlloc", new Object[]{orgId, costAccount, curPeriod.getLong("id"), costCenters,
                                    orgManuOrgsCostCenters.get("manuorg").get(orgId), autoExecSchemeDTO.getAppnum(), entityName});
                    // A missing successQty counts as 0; a non-numeric value throws and takes the
                    // catch path.
                    sucQty = Integer.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
                    sum += sucQty;
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, costAccount, sucQty));
                } catch (Exception e) {
                    // The failure entry carries the organization's name and a null status. It
                    // marks the run failed and moves on to the next cost account, and its continue
                    // skips the user message for this pair.
                    String detail = String.format(ResManager.loadKDString("核算组织【%s】引入数据失败。", "MatAllocOperExecutor_1", "macc-sca-form", new Object[0]),
                            ScaAutoExecShemeHelper.getNameById("bos_org", orgId));
                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName, operKey, detail);
                    success = false;
                    logger.error(e);
                    continue;
                } finally {
                    lock.close();
                }
                // Reached only after the import returned. The message carries this pair's count,
                // so 12 imported rows produce the text with 12.
                if (!userIds.isEmpty()) {
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("材料耗用分配执行成功，引入数据%s条。", "MatAllocOperExecutor_2", "macc-sca-form", new Object[0]), sucQty));
                }
            }
        }
        // The summary's sub-details list only the pairs whose import returned; its status is FAIL
        // if any pair threw.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, success ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
        return success;
    }
}
