/*
 * Synchronizes cost process routes for each accounting org when the operation key is the router
 * key, after the same org/user and permission checks on cad_router. Each non-empty org id is
 * handled under its own distributed lock through doInvokeBizService, and the returned "qty" adds
 * to a total and a sub-detail. An exception for one org marks the whole run as failed but does not
 * stop the loop. Unlike the import executors, it sends no messages and writes no per-org failure
 * line; the only record is the final summary with total and sub-details.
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
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 成本工艺路线-操作执行器
 */
public class CostRouterOperExecutor implements Executor {

    private final static Log logger = LogFactory.getLog(CostObjectOperExecutor.class);

    /** 操作key */
    private String operKey;

    public CostRouterOperExecutor(String operKey) {
        this.operKey = operKey;
    }


    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Any other key returns false without writing a log line.
        if (!EntityOperEnum.OPER_ROUTER.getValue().equals(operKey)) {
            return false;
        }

        // 获取组织与核算负责人信息 [[核算组织id，用户id],...]
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            // 未设置组织与核算负责人信息
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    "cad_router", operKey, FAIL);
            return false;
        }
        // 当前用户没权限则返回false
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
                autoExecSchemeDTO.getAppnum(), "cad_router", "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    "cad_router", operKey, NO_PERM);
            return false;
        }

        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<SchemeLogSubDetail>(10);
        // 从组织与核算负责人信息中取出组织
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        // 累计同步成功数量
        int sum = 0;
        boolean success = true;
        for (Long orgId : orgList) {
            // Null or empty org ids are skipped before any lock is created.
            if (CadEmptyUtils.isEmpty(orgId)) {
                // 核算组织id为空
                continue;
            }
            String lockId = "CostRouterOperExecutor" + orgId;
            DLock lock = DLock.create(lockId,
                    ResManager.loadKDString("自动执行-成本工艺路线自动同步锁", "CostRouterOperExecutor_0", "macc-sca-form", new Object[0]));
            try {
                // An org whose lock is held elsewhere is skipped with no sub-detail and no effect
                // on success.
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    // 获取锁失败跳过此次执行
                    continue;
                }
                // 执行同步
                Map<String, String> resultMsgMap = doInvokeBizService(orgId);
                // 获取同步成功的行数
                int result = 0;
                // A null or empty map, or a missing "qty", counts as 0, and that 0 is still
                // recorded as a sub-detail. A non-numeric value throws and lands in the catch.
                if (!CadEmptyUtils.isEmpty(resultMsgMap) && resultMsgMap.get("qty") != null) {
                    result = Integer.parseInt(resultMsgMap.get("qty"));
                }
                // 同步结果
                if (result >= 0) {
                    sum += result;
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, 0L, result));
                }
            }catch (Exception e){
                // Failures are logged and the loop goes on; the final log then reports failure.
                success = false;
                logger.error("自动执行-同步制造工艺路线异常。", e);
            } finally {
                if(lock != null) {
                    lock.close();
                }
            }
        }
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, success ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(),
                "cad_router", operKey, String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
        return success;

    }


    /**
     * Only the org id is supplied; the other two service arguments are null. The result is cast
     * unchecked to a string map.
     */
    private Map<String, String> doInvokeBizService(Long orgId) {
        // 调用工艺路线同步服务
        return (Map<String, String>)
                DispatchServiceHelper.invokeBizService("macc", "cad", "CadBomRouteSyncService","doSyncRoute", new Object[]{orgId,null,null});
    }
}
