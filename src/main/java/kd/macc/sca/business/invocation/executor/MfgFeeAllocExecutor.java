/*
 * Runs the allocate step of manufacturing fee allocation for an automatic execution scheme, always
 * on the sca_mfgfeealloc entity. After the operation-key, organization-list and permission checks,
 * it groups the scheme's organizations with their cost accounts and looks up each organization's
 * permitted manufacturing organizations and cost centers. For each organization/cost-account pair
 * it locks, reads the current period, builds an MfgFeeAllocImportParam and calls the cad
 * allocMfgFee business service. Allocated counts are summed into one summary entry formatted with
 * SUCCESSALLOC. A failure adds a per-organization entry and marks the run failed, and after each
 * allocation that returns, the users tied to that pair are messaged.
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
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 制造费用分配-分配 执行器
 */
public class MfgFeeAllocExecutor implements Executor {
    private Log logger = LogFactory.getLog(MfgFeeAllocExecutor.class);
    private static final String ENTITY_NAME = "sca_mfgfeealloc";
    /**
     * Operation code supplied by the caller; only the ALLOC code lets execute proceed.
     */
    private String operKey;

    public MfgFeeAllocExecutor(String operKey) {
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Any other key returns false before a log entry is written.
        if (!EntityOperEnum.OPER_ALLOC.getValue().equals(operKey)) {
            return false;
        }
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), ENTITY_NAME, operKey, FAIL);
            return false;
        }
        // 权限
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), ENTITY_NAME, "80513208000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), ENTITY_NAME, operKey, NO_PERM);
            return false;
        }
        int sum = 0;
        boolean success = true;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        // Column 0 of the scheme rows gives the organizations and column 1 the cost accounts;
        // getOrgCostAccountMap groups them per organization.
        List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
        // 组织、成本账簿
        Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds, autoExecSchemeDTO.getAppnum());
        // 组织对应的生产组织（有权限的）和成本中心
        Map<String, Map<Long, List<Long>>> orgManuOrgsCostCenters = ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(
                new ArrayList<>(orgCostAccountMap.keySet()), autoExecSchemeDTO.getAppnum(), ENTITY_NAME);
        // Cost centers and manufacturing organizations are read from the costcenter and manuorg
        // entries of orgManuOrgsCostCenters for the current organization.
        for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
            Long orgId = orgCostAccount.getKey();
            List<Long> costCenters = orgManuOrgsCostCenters.get("costcenter").get(orgId);
            // Organizations lacking cost accounts or cost centers are skipped with no lock, log
            // entry or message.
            if (CollectionUtils.isEmpty(orgCostAccount.getValue()) || CollectionUtils.isEmpty(costCenters)) {
                continue;
            }
            for (Long costAccount : orgCostAccount.getValue()) {
                // Recipients are the users on rows matching this organization and cost account.
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgId, costAccount, orgCostAccountUserList);
                int sucQty = 0;
                // The lock is per organization/cost-account pair, so a pair held by another run is
                // skipped and the remaining pairs still run.
                DLock lock = DLock.create("MfgFeeAllocExecutor" + orgId + costAccount,
                        ResManager.loadKDString("自动执行-制造费用分配锁", "MfgFeeAllocExecutor_0", "macc-sca-form", new Object[0]));
                try {
                    // The continue still passes through finally, so the lock object is closed on
                    // every path.
                    if (!lock.tryLock()) {
                        continue;
                    }
                    // 取成本账簿的当前期间，无当前期间时不分配也不发送消息
                    DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccount);
                    if (curPeriod == null) {
                        continue;
                    }
                    // The parameter carries app number, organization, cost account, current period
                    // id and the organization's multi-factory flag. Cost centers and manufacturing
                    // organizations travel as the second and third service arguments.
                    MfgFeeAllocImportParam allocParam = new MfgFeeAllocImportParam();
                    allocParam.setAppnum(autoExecSchemeDTO.getAppnum());
                    allocParam.setOrg(orgId);
                    allocParam.setCostaccount(costAccount);
                    allocParam.setPeriod(curPeriod.getLong("id"));
                    allocParam.setEnableFactory(OrgHelper.isOrgEnableMultiFactory(orgId));
                    Map<String, String> resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad",
                            "mfgFeeAllocService", "allocMfgFee", new Object[]{allocParam, costCenters, orgManuOrgsCostCenters.get("manuorg").get(orgId)});
                    // A missing successQty counts as 0, while a non-numeric one throws into the
                    // catch.
                    sucQty = Integer.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
                    sum += sucQty;
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, costAccount, sucQty));
                } catch (Exception e) {
                    // The failure entry names the organization and has a null status. It sets
                    // success to false and continues with the next cost account, which also skips
                    // this pair's message.
                    String detail = String.format(ResManager.loadKDString("核算组织【%s】分配失败。", "MfgFeeAllocExecutor_1", "macc-sca-form", new Object[0]),
                            ScaAutoExecShemeHelper.getNameById("bos_org", orgId));
                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, ENTITY_NAME, operKey, detail);
                    success = false;
                    logger.error(e);
                    continue;
                } finally {
                    lock.close();
                }
                // Only pairs whose allocation returned get a message, carrying that pair's count,
                // for example 4 rows allocated.
                if (!userIds.isEmpty()) {
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("制造费用分配执行成功，分配数据%s条。", "MfgFeeAllocExecutor_2", "macc-sca-form", new Object[0]), sucQty));
                }
            }
        }
        // The summary uses SUCCESSALLOC with the total and lists sub-details only for pairs that
        // returned; its status is FAIL if any pair threw.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, success ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(), ENTITY_NAME, operKey, String.format(SUCCESSALLOC, sum), schemeLogSubDetail);
        return success;
    }
}
