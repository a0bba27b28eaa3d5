/*
 * Imports completed-output quantities into cad_factnedoutputbill per accounting org, but only for
 * the system-import operation key and after the org/user and permission checks. One helper call
 * resolves each org's manufacturing orgs and cost centers up front. The loop then walks the
 * cost-center map, not the raw org list, and skips orgs with no cost centers. Each remaining org
 * is locked and imported through doInvokeBizService, its successQty is added to the total and a
 * sub-detail, and its users are messaged. A failing org gets its own failure line and turns the
 * final summary to FAIL without stopping the others.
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
 * 完工产量-操作 执行器
 */
public class FactnedOutputOperExecutor implements Executor {
    private Log logger = LogFactory.getLog(FactnedOutputOperExecutor.class);

    /** 操作key */
    private String operKey;

    public FactnedOutputOperExecutor(String operKey) {
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Any other key returns false without writing a log line.
        if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
            return false;
        }
        int sum = 0;
        boolean success = true;
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if(CollectionUtils.isEmpty(orgCostAccountUserList)){
            // 未设置组织与核算负责人信息
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,SchemeExecuteResultEnum.FAIL.getValue(),"cad_factnedoutputbill",operKey,FAIL);
            return false;
        }
        // 当前用户没权限则返回false
        boolean hasPerm =
                PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), "cad_factnedoutputbill", "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,SchemeExecuteResultEnum.FAIL.getValue(),"cad_factnedoutputbill",operKey,NO_PERM);
            return false;
        }
        //日志记录
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<SchemeLogSubDetail>(10);
        // 从组织与核算负责人信息中取组织
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList,0);
        // The helper returns two maps keyed by org id, under "manuorg" and "costcenter". Only orgs
        // present in the "costcenter" map are processed below.
        Map<String, Map<Long, List<Long>>> orgAndManuOrgsCostCentersMap = ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(orgList,autoExecSchemeDTO.getAppnum(),"cad_factnedoutputbill");
        Map<Long, List<Long>> orgManuOrgs = orgAndManuOrgsCostCentersMap.get("manuorg");
        Map<Long, List<Long>> orgCostCenters = orgAndManuOrgsCostCentersMap.get("costcenter");
        for (Map.Entry<Long, List<Long>> entry : orgCostCenters.entrySet()) {
            if (kd.bos.orm.util.CollectionUtils.isEmpty(entry.getValue())) {
                // 核算组织下成本中心为空，跳过
                continue;
            }
            //获取核算组织对应的核算负责人 orgCostAccountUserList [[核算组织id，操作权限用户id],...]
            List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(entry.getKey(), orgCostAccountUserList);
            Integer sucQty = 0;
            // The lock name holds the org id. A lock held elsewhere makes tryLock fail, and the
            // org is skipped with no sub-detail and no message.
            String lockId = "FactnedOutputOperExecutor" + entry.getKey();
            DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-完工入库数量自动归集锁", "FactnedOutputOperExecutor_0", "macc-sca-form", new Object[0]));
            try {
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    continue;
                }
                logger.info("自动执行-完工产量归集覆盖引入-成本中心："+ JSON.toJSONString(entry.getValue()));
                // 执行本次自动归集
                Map<String, String> resultInfo = doInvokeBizService(entry, orgManuOrgs, autoExecSchemeDTO);
                logger.info("完工产量归集返回值：" + resultInfo.toString());
                // A missing "successQty" counts as 0. A non-numeric value throws, so that org gets
                // a failure line instead of a sub-detail.
                Integer successQty = Integer.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
                if (resultInfo != null && successQty > 0){
                    sum += successQty;
                    sucQty += successQty;
                }
                // The sub-detail is recorded even for zero. Only a positive quantity reaches sum
                // and sucQty; for example, "4" adds 4 to both.
                schemeLogSubDetail.add(new SchemeLogSubDetail(Long.parseLong(entry.getKey().toString()),0L,0L,successQty));
            }catch (Exception e){
                // 日志：核算组织【xxx】从内部系统引入失败。
                String detail = String.format(ResManager.loadKDString("核算组织【%s】从内部系统引入失败。", "FactnedOutputOperExecutor_1", "macc-sca-form", new Object[0]), ScaAutoExecShemeHelper.getNameById("bos_org", Long.parseLong(entry.getKey().toString())));
                // Each failing org gets its own detail entry, naming the org, with a null result
                // value; the summary below then records FAIL. The loop continues without a message
                // for that org.
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, "cad_factnedoutputbill", operKey, detail);
                success = false;
                logger.error(e);
                continue;
            }finally {
                // Closing in finally releases the lock whether the org was skipped, imported or
                // failed.
                if (lock != null) {
                    lock.close();
                }
            }
            // The message reports sucQty for this org only. The catch and the lock skip both
            // bypass it through continue.
            if(!userIds.isEmpty()){
                SendMessageHelper.sendMCMessage(userIds,String.format(ResManager.loadKDString("完工产量归集执行成功，引入数据%s条。", "FactnedOutputOperExecutor_2", "macc-sca-form", new Object[0]),sucQty));
            }
        }
        // The run is logged as FAIL when an org's import failed, else as success. sum is the total
        // across all orgs.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,success ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(),"cad_factnedoutputbill",operKey,String.format(SUCCESSIMPORTER,sum),schemeLogSubDetail);
        return success;
    }

    /**
     * 执行自动归集
     */
    private Map<String, String> doInvokeBizService(Map.Entry<Long, List<Long>> entry,
                                                   Map<Long, List<Long>> orgManuOrgs, AutoExecSchemeDTO autoExecSchemeDTO) {
        // The service gets the org id, its cost centers and its manufacturing orgs, plus the
        // scheme's app number. The manufacturing-org value is null when the org has no "manuorg"
        // entry.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "factnedOutPutService", "importCompletion",
                new Object[] { null,null,Long.parseLong(entry.getKey().toString()),entry.getValue(),orgManuOrgs.get(entry.getKey()),autoExecSchemeDTO.getAppnum(),null});
    }
}
