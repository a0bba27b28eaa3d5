/*
 * Runs the automatic import of cost objects for each accounting org in an execution scheme, and
 * only when the operation key is the system-import key. A scheme with no org/user pairs, or whose
 * executor lacks the specific permission on cad_costobject, gets one failure log line and stops.
 * Each org is handled under its own distributed lock. Multi-factory orgs get cost centers through
 * the manufacturing-org relation (getCenterIdsByManuOrgIds); other orgs get them directly. The
 * remote importCostObject service is then called, and its successQty goes into a running total and
 * a per-org sub-detail. The org's users get a message after each import that did not throw, and a
 * final summary log line carries the total and all sub-details.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 成本核算对象-操作 执行器
 */
public class CostObjectOperExecutor  implements Executor {
    private Log logger = LogFactory.getLog(CostObjectOperExecutor.class);

    /** 操作key */
    private String operKey;
    
    /**
     * The key is only stored here. execute does nothing unless it equals the system-import key.
     */
    public CostObjectOperExecutor(String operKey) {
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Any other key returns false without writing a log line.
        if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
            return false;
        }
        String appId = autoExecSchemeDTO.getAppnum();
        int sum = 0;
        boolean success = true;
        // Each element is an [org id, user id] pair, so one org can appear once per responsible
        // user.
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if(CollectionUtils.isEmpty(orgCostAccountUserList)){
            // 未设置组织与核算负责人信息
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,SchemeExecuteResultEnum.FAIL.getValue(),"cad_costobject",operKey,FAIL);
            return false;
        }
        // 当前用户没权限则返回false
        boolean hasPerm =
                PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), "cad_costobject", "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,SchemeExecuteResultEnum.FAIL.getValue(),"cad_costobject",operKey,NO_PERM);
            return false;
        }
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<SchemeLogSubDetail>(10);
        // 从组织与核算负责人信息中取组织
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList,0);
        for(Long orgId : orgList){
            List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(orgId, orgCostAccountUserList);
            // sucQty counts only this org's imported rows and is what the message reports. sum
            // accumulates across all orgs for the summary line.
            Integer sucQty = 0;
            // The lock name holds the org id, so runs on different orgs do not block each other.
            // Runs on the same org are serialized.
            String lockId = "CostObjectOperExecutor" + orgId;
            DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本核算对象自动归集锁", "CostObjectOperExecutor_0", "macc-sca-form", new Object[0]));
            try {
                // tryLock does not wait. If the org is already locked, it is skipped: no
                // sub-detail, no message, no change to success, and the finally block still closes
                // the lock.
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    continue;
                }
                if (OrgHelper.isOrgEnableMultiFactory(orgId)){
                    // 当前会计主体启用多工厂
                    // 获取组织下成本核算对象使用的制造组织
                    List<Long> manuOrgIds = OrgHelper.getProOrgsByOrgEntity(orgId,"cad_costobject",autoExecSchemeDTO.getAppnum());
                    // 通过制造组织获取成本中心 --用于数据过滤
                    Set<Long> ccIds = getCenterIdsByManuOrgIds(orgId,manuOrgIds,appId);
                    // The service gets the org id, the cost-center list, the manufacturing-org
                    // list and the app id. The other three arguments are passed as null.
                    Map<String, String> resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "costObjectService", "importCostObject",
                            new Object[] { null,null,orgId,new ArrayList(ccIds),manuOrgIds,appId,null });
                    logger.info("成本核算对象自动归集返回值：" + resultInfo.toString());
                    // A missing "successQty" counts as 0. A non-numeric value throws, and the
                    // catch below handles it: that org then records no sub-detail, only a failure
                    // line, and gets no message.
                    Integer successQty = Integer.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
                    if (resultInfo != null && successQty > 0){
                        sum += successQty;
                        sucQty += successQty;
                    }
                    // A sub-detail is written for every org that reached this point, even for
                    // zero. For example, "3" adds 3 to sum, to sucQty and to the sub-detail, while
                    // "0" adds only a sub-detail of 0.
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgId,0L,0L,successQty));
                }else {
                    // 未启用多工厂，获取成本中心
                    List<Long> ccIds = OrgHelper.getCostCentersByOrg(orgId);
                    // 未启用多工厂，制造组织参数传空
                    Map<String, String> resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "costObjectService", "importCostObject",
                            new Object[] { null,null,orgId,new ArrayList(ccIds) , null,appId,null });
                    logger.info("成本核算对象自动归集返回值：" + resultInfo.toString());
                    Integer successQty = Integer.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
                    if (resultInfo != null && successQty > 0){
                        sum = sum + successQty;
                        sucQty += successQty;
                    }
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgId,0L,0L,successQty));
                }
            }catch (Exception e){
                // A failure for one org gets its own line and makes the overall result FAIL. The
                // loop continues with the next org, without a message for this one.
                String detail = String.format(ResManager.loadKDString("核算组织【%s】从内部系统引入失败。", "CostObjectOperExecutor_2", "macc-sca-form", new Object[0]), ScaAutoExecShemeHelper.getNameById("bos_org", orgId));
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, "cad_costobject", operKey, detail);
                success = false;
                logger.error(e);
                continue;
            }finally {
                // Closing in finally releases the lock on every path: skip, success, or exception.
                if (lock != null) {
                    lock.close();
                }
            }
            // The message goes out only when the org has users, and only after a successful
            // import. The catch's continue and the lock skip both bypass it.
            if(!userIds.isEmpty()){
                SendMessageHelper.sendMCMessage(userIds,String.format(ResManager.loadKDString("成本核算对象归集执行成功，引入数据%s条。", "CostObjectOperExecutor_1", "macc-sca-form", new Object[0]),sucQty));
            }
        }
        // The run is logged as FAIL when an org's import failed, else as success, even if every org
        // was skipped. sum is the total across all orgs.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,success ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(),"cad_costobject",operKey,String.format(SUCCESSIMPORTER,sum),schemeLogSubDetail);
        return success;
    }
    /**
     * 根据制造组织id获取成本中心id
     */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId,List<Long> manuList,String appId){
        // An empty app id falls back to "sca", both for the relation query and through the caller.
        if(CadEmptyUtils.isEmpty(appId)){
            appId = "sca";
        }
        Set<Long> centerIds = new HashSet<>(20);
        Set<Long> allCenterIds = new HashSet<>(20);
        Date nowTime = new Date();
        //查询出制造组织对应的成本中心组织关系表数据
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and("manuorg", "in", manuList);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">", nowTime);
        qFilter.and("appnum", "=", appId);
        // The DataSet is closed by try-with-resources. Collecting into a set drops cost centers
        // repeated across relation entries.
        try (DataSet costCenterDs = QueryServiceHelper.queryDataSet("getCenterIdsByManuOrgIds", "cad_centermanuorg", "entryentity.costcenter as costcenterid", qFilter.toArray(), null)) {
            for (Row costCenter : costCenterDs) {
                allCenterIds.add(costCenter.getLong("costcenterid"));
            }
        }
        // The base-data query runs only when the relation gave any ids. It keeps those cost
        // centers whose orgduty is 4.
        if (!CadEmptyUtils.isEmpty(allCenterIds)) {
            QFilter ccFilter = new QFilter("id", "in", allCenterIds);
            ccFilter.and(new QFilter("orgduty", "=", (long)4));
            //从基础资料成本中心中筛选组织职能为4的成本中心id
            try (DataSet basicCostCenterDs = QueryServiceHelper.queryDataSet("getCenterIds", "bos_costcenter", "id", ccFilter.toArray(), null)) {
                for (Row costCenter : basicCostCenterDs) {
                    centerIds.add(costCenter.getLong("id"));
                }
            }
        }
        if (CadEmptyUtils.isEmpty(centerIds)) {
            //若制造组织对应的成本中心为空，返回的成本中心传一个-1（占位数据）回去，保证数据过滤全部过滤掉
            centerIds.add(-1L);
        }
        return centerIds;
    }

}
