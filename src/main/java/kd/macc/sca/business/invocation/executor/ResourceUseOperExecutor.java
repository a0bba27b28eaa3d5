/*
 * Imports resource-use quantities from the internal system for each org of an automatic execution
 * scheme. After the operation-key, empty-list and permission checks, a helper returns two maps
 * keyed "manuorg" and "costcenter", each from org id to a list of ids. The loop walks the
 * cost-center map and takes a per-org distributed lock. It then calls doInvokeBizService with the
 * org's cost centers and manufacturing orgs, adds successQty to a running total and a sub-detail,
 * and messages the org's users. The total, the sub-details and a shared success flag feed one
 * final scheme log entry.
 */
package kd.macc.sca.business.invocation.executor;

import com.alibaba.fastjson.JSON;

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

public class ResourceUseOperExecutor implements Executor {
    private Log logger = LogFactory.getLog(ResourceUseOperExecutor.class);

    private String operKey;
    public ResourceUseOperExecutor(String operKey) {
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
                    "sca_resourceuse", operKey, FAIL);
            return false;
        }
        // The scheme's executor user must hold the given specific permission on the resource-use
        // entity in the scheme's app; otherwise a NO_PERM failure is logged.
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
                autoExecSchemeDTO.getAppnum(), "sca_resourceuse", "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    "sca_resourceuse", operKey, NO_PERM);
            return false;
        }

        // 根据组织跟自动执行方案用户组织关联关系，获取可使用的组织
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        // 根据组织跟自动执行方案用户组织关联关系，获取组织对应的成本中心
        Map<String, Map<Long, List<Long>>> orgAndManuOrgsCostCentersMap = ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(orgList, autoExecSchemeDTO.getAppnum(), "sca_resourceuse");
        // 该组织的生产组织
        Map<Long, List<Long>> orgManuOrgs = orgAndManuOrgsCostCentersMap.get("manuorg");
        // The loop runs over the cost-center map's orgs. The manufacturing-org map is only looked
        // up for each org when the service is called.
        Map<Long, List<Long>> orgCostCenters = orgAndManuOrgsCostCentersMap.get("costcenter");
        // An org with an empty cost-center list is skipped with no sub-detail, message or failure.
        for (Map.Entry<Long, List<Long>> entry : orgCostCenters.entrySet()) {
            // 没有成本中心则跳过
            if (kd.bos.orm.util.CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            // 根据组织跟自动执行方案用户组织关联关系获取组织关联的成本示用户，正常一个组织会有一个成本用户，但是也存在一个人匹配多个组织的时候
            List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(entry.getKey(), orgCostAccountUserList);
            //处理同一个组织多个执行方案的情况
            Integer sucQty = 0;
            // The lock id is the class name plus the org id, so concurrent schemes do not import
            // the same org at once. A run that fails tryLock skips that org without logging or
            // messaging.
            final String lockId = "ResourceUseOperExecutor" + entry.getKey();
            DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-资源耗用量自动归集锁", "ResourceUseOperExecutor_0", "macc-sca-form", new Object[0]));
            try {
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    //若是有相同的组织
                    continue;
                }
                logger.info("自动执行-资源耗用量归集覆盖引入-成本中心："+JSON.toJSONString(entry.getValue()));
                // This inner catch keeps a failed call or a bad count from leaving the loop: the org
                // gets a failure line and no message. The outer catch covers lock acquisition, and
                // the finally block closes the lock either way.
                try {
                    // The reply is a string map whose successQty is parsed below.
                    Map<String, String> res = doInvokeBizService(entry, orgManuOrgs, autoExecSchemeDTO);
                    logger.info("资源耗用量归集返回值：" + res.toString());
                    boolean status = "success".equalsIgnoreCase(res.get("type"));
                    // A missing successQty counts as 0, and a non-numeric value throws into the
                    // inner catch. For example, "7" adds 7 to sum and to this org's sucQty.
                    Integer successQty = Integer.parseInt(res.get("successQty") != null ? res.get("successQty") : "0");
                    sum += successQty;
                    sucQty = sucQty + successQty;
                    // A sub-detail is recorded for every org whose call returned, including a
                    // count of 0.
                    schemeLogSubDetail.add(new SchemeLogSubDetail(entry.getKey(), 0L, 0L, successQty));
                } catch (Exception e) {
                    // 日志：核算组织【xxx】从内部系统引入失败。
                    String detail = String.format(ResManager.loadKDString("核算组织【%s】从内部系统引入失败。", "ResourceUseOperExecutor_2", "macc-sca-form", new Object[0]), ScaAutoExecShemeHelper.getNameById("bos_org", entry.getKey()));
                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, "sca_resourceuse", operKey, detail);
                    success = false;
                    logger.error("自动执行-资源耗用量归集覆盖引入(入口)：" + e);
                    logger.error(e);
                    continue;
                }
            } catch (Exception e) {
                // Reaching this catch only writes to the server log. The success flag stays true,
                // no failure line is added, and the message below is still sent with sucQty as it
                // stood.
                logger.error("自动执行-资源耗用量归集覆盖引入(入口)：" + e);
                logger.error(e);
            } finally {
                // The finally block closes the lock on every path, including the continue
                // statements in the try and the inner catch.
                if (lock != null) {
                    lock.close();
                }
            }
            // 向用户发系统消息，内容为“资源耗用量归集执行成功，引入数据*条。”
            if (!userIds.isEmpty()) {
                // A failed import sends no message; a count of 0 is sent as it is.
                SendMessageHelper.sendMCMessage(userIds,
                        String.format(ResManager.loadKDString("资源耗用量归集执行成功，引入数据%s条。",
                                "ResourceUseOperExecutor_1",
                                "macc-sca-form", new Object[0]), sucQty));
            }
        }
        // 执行记录日志文案为“引入数据*条”
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, success ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(),
                "sca_resourceuse", operKey, String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
        // Returns false and logs FAIL when an org's import failed; skipped orgs do not count.
        return success;
    }

    /**
     * 资源耗用量归集业务层
     */
    private Map<String, String> doInvokeBizService(Map.Entry<Long, List<Long>> entry, Map<Long, List<Long>> orgManuOrgs, AutoExecSchemeDTO autoExecSchemeDTO) {
        // Arguments are positional: the org id third, its cost centers fourth, that org's entry
        // from the manufacturing-org map fifth and the app number sixth, with the rest null.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "resourceUseService", "importResourceUse",
                        new Object[]{null, null, entry.getKey(), entry.getValue(), orgManuOrgs.get(entry.getKey()), autoExecSchemeDTO.getAppnum(), null});
    }

}
