/*
 * Imports manufacturing fee collection data from the system for each org and cost account pair,
 * and runs only for the system-import operation. It checks the operation key, the org rows and a
 * fixed permission, then builds an org-to-cost-accounts map and handles each pair under its own
 * distributed lock. For each pair it gathers the cost account's current period and the org's
 * enabled cost centers and passes them to MfgfeeBillImportHelper. The counts feed per-pair
 * sub-details, the run total and a message to the pair's users, and one summary log line ends the
 * run.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 制造费用归集-引入（入口）
 */
public class MfgFeeCollectOperExecutor implements Executor{
    private Log logger = LogFactory.getLog(MfgFeeCollectOperExecutor.class);
    private String entityName ;
    private String operKey ;

    public MfgFeeCollectOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO){
        // Any other operation returns false at once, and no scheme log is written.
        if(!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)){
            return false;
        }
        int sum = 0;
        boolean success = true;
        List<SchemeLogSubDetail> schemeLogSubDetail =  new ArrayList(10);
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // With no rows, FAIL is logged and the permission check is never reached.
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
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList,0);
        // Indexes 0 and 1 of the rows give the org and cost account lists that the helper combines
        // per org.
        List<Long> costAccountList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList,1);
        // 组织、成本账户
        Map<Long,List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountList,autoExecSchemeDTO.getAppnum());
        for (Map.Entry<Long,List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
            List<Long> costAccounts = orgCostAccount.getValue();
            // Orgs with no cost accounts are skipped with no lock, no sub-detail and no message.
            if(CollectionUtils.isEmpty(costAccounts)){
                continue;
            }
            for(Long costAccount : costAccounts){
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount,orgCostAccountUserList);
                Integer sucQty = 0;
                // 获得锁
                String lockId = "MfgFeeCollectOperExecutor" + orgCostAccount.getKey() + costAccount;
                DLock lock = DLock.create(lockId,ResManager.loadKDString("自动执行-制造费用自动归集锁", "MfgFeeCollectOperExecutor_0", "macc-sca-form"));
                try {
                    boolean isLocked = lock.tryLock();
                    if (!isLocked) {
                        continue;
                    }
                    // paramMap carries the app number plus each cost account's current period,
                    // keyed by the cost account id as a string.
                    Map<String, Object> paramMap = new HashMap<>(16);
                    paramMap.put("appnum", autoExecSchemeDTO.getAppnum());
                    long orgId = orgCostAccount.getKey();
                    Set<Long> costAccountSet = Collections.singleton(costAccount);
                    QFilter sysOrgQF = new QFilter("org", "=", orgId);
                    QFilter costAccountQF = new QFilter("entry.costaccount", "in", costAccountSet);
                    // Reads this org's system control rows, limited to this cost account. Each row
                    // puts costaccount to currentperiod into paramMap, e.g. cost account 200 with
                    // period 300 adds "200" to 300. With no rows, only appnum is passed on.
                    DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.costaccount AS costaccount, entry.currentperiod AS currentperiod", new QFilter[]{sysOrgQF, costAccountQF});
                    if (!CadEmptyUtils.isEmpty(res)) {
                        for (DynamicObject costAccountDy : res) {
                            paramMap.put(costAccountDy.getString("costaccount"), costAccountDy.get("currentperiod"));
                        }
                    }
                    // Selects the org's cost centers whose status is C and that are enabled;
                    // queryPrimaryKeys is given no order and -1 as the limit.
                    QFilter qFilter = new QFilter("accountorg", "=", orgId);
                    qFilter.and("status", "=", "C");
                    qFilter.and("enable", "=", Boolean.valueOf(true));
                    List<Object> costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", qFilter.toArray(), null, -1);
                    // 0L is appended, so the list passed to the importer is never empty, even when
                    // no cost center matches.
                    costCenterIdList.add(0L);
                    // The singleton set limits the import to this one cost account, and it is the
                    // same set used in the query filter above.
                    ExecuteResult executeResult = MfgfeeBillImportHelper.importMfgFeeBillBySys(orgId, costAccountSet, costCenterIdList, paramMap,null);
                    // A positive count adds to the total and becomes the pair's message count. The
                    // sub-detail below is recorded even when the count is zero.
                    if(executeResult.getSuccessQty() > 0){
                        sum += executeResult.getSuccessQty();
                        sucQty = executeResult.getSuccessQty();
                    }
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(),0L,costAccount,executeResult.getSuccessQty()));
                } catch (Exception e) {
                    // A failing pair gets its own line and the loop continues. Its users get no
                    // message.
                    String detail = String.format(ResManager.loadKDString("核算组织【%s】引入数据失败。","MfgFeeCollectOperExecutor_2", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org",orgCostAccount.getKey()));
                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName,operKey, detail);
                    success = false;
                    logger.error(e);
                    continue;
                }finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
                if(!userIds.isEmpty()){
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("制造费用归集执行成功，引入数据%s条。","MfgFeeCollectOperExecutor_1", "macc-sca-form"),sucQty));
                }
            }
        }
        // The run is logged as FAIL when a pair's import failed; skipped pairs do not count. sum
        // totals rows over all pairs.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, success ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue() , entityName,operKey, String.format(SUCCESSIMPORTER,sum), schemeLogSubDetail);
        return success;
    }
}
