/*
 * Imports material consumption data for each accounting org, with one remote call that covers all
 * of that org's cost centers. It runs only for the system-import operation. execute first checks
 * the operation key, the org rows and a fixed permission, then gets each org's cost centers and
 * manufacturing orgs through ScaAutoExecShemeHelper. Each org is handled under its own distributed
 * lock, and its count feeds a per-org sub-detail, the run total and a message to that org's users.
 * One summary log line carrying all the sub-details ends the run.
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

/**
 * 材料耗用量自动归集，引入耗用数据创建归集表数据
 */
public class MatUseCollectOperExecutor implements Executor{
    private Log logger = LogFactory.getLog(MatUseCollectOperExecutor.class);
    private String operKey;
    private String entityName;

    /**
     * entityName goes into the permission check, every log line and the remote import; operKey
     * decides whether execute does anything at all.
     */
    public MatUseCollectOperExecutor(String entityName,String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Any operation other than system import returns false at once, and no scheme log is
        // written.
        if(!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)){
            return false;
        }
        int sum = 0;
        boolean success = true;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList(10);

        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // With no org rows there is nothing to process, so FAIL is logged and the permission check
        // is never reached.
        if(CollectionUtils.isEmpty(orgCostAccountUserList)){
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue() , entityName,operKey, FAIL);
            return false;
        }
        // 权限
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),autoExecSchemeDTO.getAppnum(),entityName, "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue() , entityName,operKey, NO_PERM);
            return false;
        }
        // Index 0 is passed to get the org ids from the org, cost account and user rows; these
        // orgs drive the cost center lookup below.
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList,0);

        //获取材料耗用归集单的核算业务组织关联的制造组织和成本中心
        Map<String,Map<Long,List<Long>>> orgAndManuOrgsCostCentersMap = ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(orgList,autoExecSchemeDTO.getAppnum(),"sca_matusecollect");

        // Both maps are keyed by org id. Only the cost center map is iterated; the manufacturing
        // org list is looked up per org in doInvokeBizService.
        Map<Long,List<Long>> orgManuOrgs = orgAndManuOrgsCostCentersMap.get("manuorg");
        Map<Long, List<Long>> orgCostCenters =  orgAndManuOrgsCostCentersMap.get("costcenter");

        for (Map.Entry<Long, List<Long>> entry : orgCostCenters.entrySet()) {
            // Orgs without cost centers are skipped with no lock, no sub-detail and no message.
            if(CollectionUtils.isEmpty(entry.getValue())){
                continue;
            }
            List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(entry.getKey(), orgCostAccountUserList);
            Integer sucQty = 0;
            // 获得锁
            String lockId = "MatUseCollectOperExecutor" + entry.getKey();
            DLock lock = DLock.create(lockId,ResManager.loadKDString("自动执行-材料耗用量自动归集锁", "MatUseCollectOperExecutor_0", "macc-sca-form"));
            try {
                boolean isLocked = lock.tryLock();
                // If the lock is held elsewhere, the org is skipped. continue still runs finally,
                // which closes the lock, and the org gets no sub-detail and no message.
                if (!isLocked) {
                    continue;
                }
                // 按成本中心引入耗用数据
                logger.info("自动执行-材料耗用归集覆盖引入-成本中心：" + JSON.toJSONString(entry.getValue()));
                Map<String, String> resultInfo = doInvokeBizService(entry,orgManuOrgs,autoExecSchemeDTO);
                // The count comes back as a string and is parsed, and a missing key counts as 0.
                // Example: "7" adds 7 to both sum and sucQty.
                Integer successQty = Integer.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
                if (resultInfo != null && successQty > 0) {
                    sum += successQty;
                    sucQty += successQty;
                }
                // A sub-detail is recorded even when nothing was imported, with 0L in both middle
                // id slots.
                schemeLogSubDetail.add(new SchemeLogSubDetail(entry.getKey(), 0L,0L,successQty));
            } catch (Exception e) {
                // 日志：核算组织【xxx】从内部系统引入失败。
                String detail = String.format(ResManager.loadKDString("核算组织【%s】从内部系统引入失败。", "MatUseCollectOperExecutor_2", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org", entry.getKey()));
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName, operKey, detail);
                success = false;
                logger.error("自动执行-材料耗用归集覆盖引入(入口)：" + e);
                logger.error(e);
                // The org's users get no success message for a failed import.
                continue;
            } finally {
                if (lock != null) {
                    lock.close();
                }
            }

            // This is sent after the lock is released, for every org that got past tryLock and
            // whose import did not fail.
            if(!userIds.isEmpty()){
                SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("材料耗用归集执行成功，引入数据%s条。", "MatUseCollectOperExecutor_1", "macc-sca-form"),sucQty));
            }
        }

        // The scheme is logged as FAIL when an org's import failed; skipped orgs do not count. sum
        // is the total number of imported rows over all orgs.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, success ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue() , entityName,operKey, String.format(SUCCESSIMPORTER,sum), schemeLogSubDetail);

        return success;
    }

    /**
     * Calls importMatUse of the cad app's matUseService through the dispatch service with eight
     * positional arguments: two nulls, the org id, its cost center ids, its manufacturing org ids,
     * the app number, the entity name and a trailing null. The result is cast to a string map, and
     * execute reads successQty from it.
     */
    private Map<String, String> doInvokeBizService(Map.Entry<Long, List<Long>> entry, Map<Long, List<Long>> orgManuOrgs, AutoExecSchemeDTO autoExecSchemeDTO) {
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad",
                "matUseService", "importMatUse", new Object[]{ null, null, entry.getKey(), entry.getValue(), orgManuOrgs.get(entry.getKey()),autoExecSchemeDTO.getAppnum(),entityName,null} );
    }
}
