/*
 * Runs the refresh-process-route operation of an automatic execution scheme for each organization
 * the scheme lists. execute first checks the operation key, then that the scheme has organization
 * rows, then that the scheme's executor holds the specific permission on cad_routersetting; the
 * last two checks write a failure log entry before returning false. It then takes a distributed
 * lock per organization, calls the cad doRefreshRoute business service and adds up the quantities
 * it reports. The run ends with one summary log entry that has a sub-detail per organization, and
 * the result is false once any organization throws.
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
 * 成本工艺路线设置-刷新工艺路线 执行器
 */
public class CostRouterSettingOperExecutor implements Executor {
    private static final Log logger = LogFactory.getLog(CostRouterSettingOperExecutor.class);

    /**
     * Operation code supplied by the caller; execute does work only when it equals the
     * REFRESHROUTE code.
     */
    private String operKey;

    public CostRouterSettingOperExecutor(String operKey) {
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // A non-matching key returns false without writing any log entry, unlike the two checks
        // that follow.
        if (!EntityOperEnum.OPER_REFRESHROUTE.getValue().equals(this.operKey)) {
            return false;
        }
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            // 未设置适用组织
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    "cad_routersetting", this.operKey, FAIL);
            return false;
        }
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
                autoExecSchemeDTO.getAppnum(), "cad_routersetting", "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    "cad_routersetting", this.operKey, NO_PERM);
            return false;
        }
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        // Collects the organization ids from column 0 of the scheme's org/cost-account/user rows.
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        // sum totals the refreshed quantities; success stays true until an organization's call
        // throws, and later organizations are still processed after such a failure.
        int sum = 0;
        boolean success = true;
        for (Long orgId : orgList) {
            // Ids that CadEmptyUtils treats as empty are skipped, and no log entry is written for
            // them.
            if (CadEmptyUtils.isEmpty(orgId)) {
                continue;
            }
            // 每个组织一把锁，锁被占用则跳过该组织
            DLock lock = DLock.create("CostRouterSettingOperExecutor" + orgId,
                    ResManager.loadKDString("自动执行-成本工艺路线设置刷新锁", "CostRouterSettingOperExecutor_0", "macc-sca-form", new Object[0]));
            try {
                // If another run holds this organization's lock, the organization is skipped
                // silently; the finally block still closes the lock object.
                if (!lock.tryLock()) {
                    continue;
                }
                Map<String, String> resultMsgMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad",
                        "CadBomRouteSyncService", "doRefreshRoute", new Object[]{orgId, autoExecSchemeDTO.getAppnum()});
                // A missing map or a missing qty leaves result at 0, so the organization is still
                // recorded with quantity 0. A non-numeric qty throws NumberFormatException and
                // goes through the catch like a service failure.
                int result = 0;
                if (!CadEmptyUtils.isEmpty(resultMsgMap) && resultMsgMap.get("qty") != null) {
                    result = Integer.parseInt(resultMsgMap.get("qty"));
                }
                // Negative quantities are neither summed nor recorded. Example: organizations 101
                // and 102 returning qty 3 and 5 give sum 8 and two sub-details, (101, 3) and (102,
                // 5).
                if (result >= 0) {
                    sum += result;
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, 0L, result));
                }
            } catch (Exception e) {
                // The exception only goes to the logger; no per-organization log entry is built
                // here, but the summary status becomes FAIL.
                success = false;
                logger.error("自动执行-成本工艺路线设置刷新工艺路线异常。", e);
            } finally {
                lock.close();
            }
        }
        // The summary text formats the total with SUCCESSIMPORTER even when success is false; only
        // the status field shows the failure.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, success ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(),
                "cad_routersetting", this.operKey, String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
        return success;
    }
}
