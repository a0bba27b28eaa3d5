/*
 * Runs the manufacturing fee allocation import inside cost centers for each org and cost account
 * pair of the scheme. After the row and permission checks, org ids and cost account ids are
 * combined into an org-to-cost-accounts map, and each pair is processed under its own distributed
 * lock. Work happens only for the eca app with the import operation. It needs the cost account's
 * current period, clears existing allocation bills, imports, then confirms bills whose entries are
 * allocated. Users of each pair get a message, and one summary log with the per-pair sub-details
 * ends the run unless an import failure returns early.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeInnerCostcenterAllocService;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 制造费用内部成本中心自动分配-引入（入口）
 */
public class MfgFeeCcoOperExecutor implements Executor{
    private Log logger = LogFactory.getLog(MfgFeeCcoOperExecutor.class);
    private String entityName;
    private String operKey;

    /**
     * operKey decides whether any import runs and which summary text is logged at the end.
     */
    public MfgFeeCcoOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO){
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // There is no operation-key guard here, so any operKey reaches this check; empty rows fail
        // the run before the permission check.
        if(CollectionUtils.isEmpty(orgCostAccountUserList)){
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue() , entityName,operKey, FAIL);
            return false;
        }

        // 权限
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),autoExecSchemeDTO.getAppnum(),entityName, "80513208000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue() , entityName,operKey,NO_PERM);
            return false;
        }
        int sum = 0;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList(10);

        // Indexes 0 and 1 of the rows give the org ids and the cost account ids, and the helper
        // pairs them per org for the app number.
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList,0);
        List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList,1);
        // 组织、成本账户
        Map<Long,List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds,autoExecSchemeDTO.getAppnum());
        for (Map.Entry<Long,List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
            List<Long> costAccounts = orgCostAccount.getValue();
            if(CollectionUtils.isEmpty(costAccounts)){
                continue;
            }
            for(Long costAccount : costAccounts){
                // The recipients are the users of this org and cost account pair, looked up before
                // locking so the message after finally can use them.
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount,orgCostAccountUserList);
                Integer sucQty = 0;
                // 获得锁
                String lockId = "MfgFeeCcoOperExecutor" + orgCostAccount.getKey() + costAccount;
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本中心内分配锁", "MfgFeeCcoOperExecutor_0", "macc-sca-form"));
                try {
                    boolean isLocked = lock.tryLock();
                    if (!isLocked) {
                        continue;
                    }
                    // For any other app or operation, the lock is taken and released with no work
                    // done, and the pair's users are still sent a message with a count of 0.
                    if("eca".equals(autoExecSchemeDTO.getAppnum()) && EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
                        try {
                            // 引入
                            MfgFeeAllocImportParam importDto = new MfgFeeAllocImportParam();
                            importDto.setAppnum(autoExecSchemeDTO.getAppnum());
                            long orgId = orgCostAccount.getKey();
                            importDto.setOrg(orgId);
                            importDto.setCostaccount(costAccount);
                            // 取成本账簿的当前期间
                            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccount);
                            // The period id is the current period's id field. Without a current
                            // period the pair gets no sub-detail, and finally releases the lock.
                            if(curPeriod != null){
                                importDto.setPeriod(curPeriod.getLong("id"));
                                importDto.setEnableFactory(Boolean.FALSE);
                                MfgFeeInnerCostcenterAllocService service = new MfgFeeInnerCostcenterAllocService();
                                //引入之前检查分配单据下是否已有数据，有则先删除
                                boolean billHasData = service.isBillHasData(importDto, "cad_mfgfeeallocco");
                                if(billHasData){
                                    service.deleteInnerCostcenterBills(importDto);
                                }
                                //制造费用分配 - 成本中心内分配 - 引入
                                ExecuteResult result = service.feeAllocInnerCostcenterImport(importDto, null);
                                // Only a positive count is added to the total and leads to
                                // confirmation. sucQty is assigned, not added, since each pair
                                // imports once. Example: 4 imported bills add 4 to sum and show 4
                                // in the message.
                                if (result.getSuccessQty() > 0) {
                                    sum += result.getSuccessQty();
                                    sucQty = result.getSuccessQty();
                                    // 分录已分配的单据执行确认
                                    List<Long> allocEntityBillIds = service.getCoEntityBillIds(importDto, ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                                    if (!CadEmptyUtils.isEmpty(allocEntityBillIds)) {
                                        OperationServiceHelper.executeOperate("op_confirm", "cad_mfgfeeallocco", allocEntityBillIds.toArray(), OperateOption.create());
                                    }
                                }
                                // The sub-detail is added even when the count is 0, with the cost
                                // account in the third slot.
                                schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L,costAccount,result.getSuccessQty()));
                            } else {
                                // 无当前期间时不发送消息
                                continue;
                            }
                        } catch (Exception e) {
                            // A failure inside the import ends the whole run. It logs a detail
                            // with a FAIL result and returns false, so the remaining pairs are not
                            // processed, no further messages go out, and the collected sub-details
                            // are never written. finally still releases the lock.
                            String detail = String.format(ResManager.loadKDString("核算组织【%s】引入数据失败。","MfgFeeCcoOperExecutor_1", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org",orgCostAccount.getKey()));
                            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName,operKey, detail);
                            logger.error(e);
                            return false;
                        }
                    }
                } catch (Exception e) {
                    logger.error(e);
                }finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
                if(!userIds.isEmpty()){
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("成本中心内分配执行成功，数据%s条。","MfgFeeCcoOperExecutor_2", "macc-sca-form"),sucQty));
                }
            }
        }

        // Only the import operation reports the row total and the sub-details; other operations
        // log the plain success text. A run that reaches this point always logs SUCCESS and
        // returns true.
        if(EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)){
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue() , entityName,operKey, String.format(SUCCESSIMPORTER,sum), schemeLogSubDetail);
        }else{
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue() , entityName,operKey, SUCCESS);
        }
        return true;
    }

}
